/*
 * The layout is the shared idiom screen and only its title changes. The title is filled from the
 * idiom_level format string with the level (1 when the extra is missing) and the difficulty name.
 */
package com.renvevik.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.renvevik.android.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * The idiom level screen, opened at extra "level" (1 to 3) named by "chengyu_difficulty_level".
 */
@ContentView(R.layout.activity_idiom)
public class IdiomLevel extends BaseActivity {
    @ViewInject(R.id.idiom_title)
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText.setText(getString(R.string.idiom_level, getIntent().getIntExtra("level", 1),
                getIntent().getStringExtra("chengyu_difficulty_level")));
    }
}
