/*
 * Level picker that starts IdiomLevel with level 1, 2 or 3 and the matching difficulty label, and
 * closes on back.
 */
package com.renvevik.android.activity;

import android.content.Intent;
import android.view.View;

import com.renvevik.android.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

@ContentView(R.layout.activity_tuozhandetail)
public class ExpandDetailActivity extends BaseActivity {

    private static final String TAG = "ExpandDetailActivity";

    @Event(value = R.id.level_begin)
    private void onBeginnerLevelClick(View v) {

        startLevel(1,"初级");
    }

    @Event(value = R.id.level_interme)
    private void onIntermediateLevelClick(View v) {

        startLevel(2,"中级");

    }

    @Event(value = R.id.level_advanced)
    private void onAdvancedLevelClick(View v) {
        startLevel(3,"高级");
    }

    @Event(value = R.id.back)
    private void onBackClick(View view) {
        finish();
    }

    /**
     * Sends the same extras as the level buttons of ExpandActivity, so IdiomLevel gets the same
     * input from either screen.
     */
    private void startLevel(int level, String difficultyLevel) {
        Intent intent = new Intent(ExpandDetailActivity.this, IdiomLevel.class);
        intent.putExtra("level", level);
        intent.putExtra("chengyu_difficulty_level", difficultyLevel);
        startActivity(intent);
    }

}
