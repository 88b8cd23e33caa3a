package com.renvevik.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.renvevik.android.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * The idiom guessing game, opened in the mode of extra "game_type" (0 beginner, 1 advanced).
 */
@ContentView(R.layout.activity_idiom)
public class IdomGuess extends BaseActivity {
    @ViewInject(R.id.idiom_title)
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText.setText(getResources().getStringArray(R.array.game_types)[getIntent().getIntExtra("game_type", 0)]);
    }
}
