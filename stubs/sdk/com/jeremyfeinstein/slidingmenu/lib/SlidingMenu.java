// Stand-in for the SlidingMenu library (not served): a menu panel laid over the activity's content,
// with only the members the app calls. showMenu shows the panel, showContent hides it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private int touchModeAbove;
    private int behindOffset;
    private final List<View> ignoredViews = new ArrayList<>();

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(GONE);
        setBackgroundColor(0xFFFFFFFF);
    }

    /**
     * The mode is only stored, and views passed to addIgnoredView are only kept: no touch handling
     * exists here, so unlike SlidingMenu the panel never opens or closes by a swipe.
     */
    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setShadowWidthRes(int resId) {
        setElevation(getResources().getDimensionPixelSize(resId));
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                getResources().getDisplayMetrics().widthPixels - behindOffset, ViewGroup.LayoutParams.MATCH_PARENT);
        content.addView(this, params);
    }

    public void setMenu(int layoutId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, this, true);
    }

    public void addIgnoredView(View view) {
        ignoredViews.add(view);
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    public void showMenu() {
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void showContent() {
        setVisibility(GONE);
    }
}
