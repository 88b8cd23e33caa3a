/*
 * On create, it stores the display size in pixels in two static fields that other screens read, so
 * those fields stay zero until this screen has been created. Each button opens one screen. The
 * book button first checks the typed id and passes it as an int extra.
 */
package com.renvevik.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;

import com.renvevik.android.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * The launcher: records the screen size that the reader and question screens size their views
 * from, and opens each screen.
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {
    /**
     * Set from the display metrics at each creation, so they follow the orientation in use at that
     * moment.
     */
    public static int screenWidth;
    public static int screenHeight;

    @ViewInject(R.id.edit_book_id)
    private EditText bookIdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    @Event(R.id.btn_open_book)
    private void onOpenBookClick(View v) {
        String bookId = bookIdEdit.getText().toString().trim();
        // Blank or all-space input shows a toast and opens nothing, because the trim leaves it
        // empty.
        if (TextUtils.isEmpty(bookId)) {
            showToast(getString(R.string.enter_book_id));
            return;
        }
        Intent intent = new Intent(this, DianXActivity.class);
        intent.putExtra(DianXActivity.BOOK_ID_EXTRA, Integer.parseInt(bookId));
        startActivity(intent);
    }

    @Event(R.id.btn_question)
    private void onQuestionClick(View v) {
        startActivity(new Intent(this, PublishQuestionActivity.class));
    }

    @Event(R.id.btn_expand)
    private void onExpandClick(View v) {
        startActivity(new Intent(this, ExpandActivity.class));
    }

    @Event(R.id.btn_expand_detail)
    private void onExpandDetailClick(View v) {
        startActivity(new Intent(this, ExpandDetailActivity.class));
    }
}
