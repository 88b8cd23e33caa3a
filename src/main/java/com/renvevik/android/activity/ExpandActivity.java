/*
 * Menu screen whose buttons start IdomGuess with a game_type of 0 or 1, or start IdiomLevel with a
 * level from 1 to 3 and the matching difficulty label; back closes it.
 */
package com.renvevik.android.activity;

import android.content.Intent;
import android.view.View;

import com.renvevik.android.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

@ContentView(R.layout.activity_tuozhan)
public class ExpandActivity extends BaseActivity {

    @Event(value = R.id.start_begin)
    private void onBeginnerModeClick(View v) {
        startGame(0);
    }

    @Event(value = R.id.start_advanced)
    private void onAdvancedModeClick(View v) {
        startGame(1);
    }

    /**
     * Both game buttons share this launcher, and only the game_type extra differs between them.
     */
    private void startGame(int gameType) {
        Intent intent = new Intent(ExpandActivity.this, IdomGuess.class);
        intent.putExtra("game_type", gameType);
        startActivity(intent);
    }

    @Event(value = R.id.back)
    private void onBackClick(View v) {
        finish();
    }

    @Event(value = R.id.level_begin)
    private void onBeginnerLevelClick(View v) {
        startLevel(1, "初级");
    }

    @Event(value = R.id.level_interme)
    private void onIntermediateLevelClick(View v) {
        startLevel(2, "中级");
    }

    @Event(value = R.id.level_advanced)
    private void onAdvancedLevelClick(View v) {
        startLevel(3, "高级");
    }

    /**
     * Level number and label travel together; for example, the intermediate button sends level 2
     * with the label 中级.
     */
    private void startLevel(int level, String difficultyLevel) {
        Intent intent = new Intent(ExpandActivity.this, IdiomLevel.class);
        intent.putExtra("level", level);
        intent.putExtra("chengyu_difficulty_level", difficultyLevel);
        startActivity(intent);
    }
}
