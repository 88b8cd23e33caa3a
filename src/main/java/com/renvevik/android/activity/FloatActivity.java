/*
 * The background is the bitmap the page fragment left in a static field; when that is null, the
 * layout's own background stays. The close button shows only when extra "show_close" is true, and
 * it stops playback before finishing.
 */
package com.renvevik.android.activity;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.renvevik.android.R;
import com.renvevik.android.fragment.BookDianXPageDrawFragment;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Plays the video at extra "extra_url" over the screenshot of the page it was opened from.
 */
@ContentView(R.layout.activity_float)
public class FloatActivity extends BaseActivity {
    @ViewInject(R.id.float_root)
    private View rootView;
    @ViewInject(R.id.video_view)
    private VideoView videoView;
    @ViewInject(R.id.btn_close)
    private View closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BookDianXPageDrawFragment.sPageScreenshot != null) {
            rootView.setBackground(new BitmapDrawable(getResources(), BookDianXPageDrawFragment.sPageScreenshot));
        }
        closeButton.setVisibility(getIntent().getBooleanExtra("show_close", false) ? View.VISIBLE : View.GONE);
        // The caller must supply "extra_url". start() only sets the target state, and VideoView
        // begins playing once the media is prepared.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("extra_url")));
        videoView.start();
    }

    @Event(R.id.btn_close)
    private void onCloseClick(View v) {
        videoView.stopPlayback();
        finish();
    }
}
