/*
 * Builds its seven child buttons once in the constructor, six hidden items followed by the menu
 * button, and relies on that child order throughout: clickMenu and onLayout reach the items by
 * index 0 to 5. onMeasure gives every child the same square size, and onLayout pins the menu
 * button to the corner and places the items on an arc around it.
 */
package com.renvevik.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.Color;
import android.widget.Button;

import com.renvevik.android.R;

/**
 * A round button in the bottom right corner that opens an arc of six item buttons, in the page's
 * TYPE_* order: text, video, audio, image, link, document. A tap on an item closes the arc.
 */
public class ArcMenu extends ViewGroup {
    private static final int[] ITEM_ICONS = {R.drawable.btn_custom_comment_selector,
            R.drawable.btn_custom_video_selector, R.drawable.btn_custom_audio_selector,
            R.drawable.btn_custom_image_selector, R.drawable.btn_custom_link_selector, R.drawable.btn_ppt_selector};

    private final Button menuButton;
    private final int itemSize;
    private boolean open;
    private OnMenuItemClickListener listener;

    public ArcMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 48 dp in pixels, for example 144 at a density of 3.0; used for every child's width and
        // height.
        itemSize = (int) (48 * getResources().getDisplayMetrics().density);
        // The string array needs at least six entries, one per icon, or the loop throws.
        String[] labels = getResources().getStringArray(R.array.arc_menu_items);
        for (int i = 0; i < ITEM_ICONS.length; i++) {
            final int pos = i;
            Button item = new Button(context);
            item.setText(labels[i]);
            item.setTextColor(Color.WHITE);
            item.setBackgroundResource(ITEM_ICONS[i]);
            item.setVisibility(GONE);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the arc before the listener runs, so the listener sees isOpen() as
                    // false.
                    clickMenu();
                    if (listener != null) {
                        listener.onClick(v, pos);
                    }
                }
            });
            addView(item);
        }
        menuButton = new Button(context);
        menuButton.setText("+");
        menuButton.setTextColor(Color.WHITE);
        menuButton.setBackgroundResource(R.drawable.arc_menu_button);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickMenu();
            }
        });
        // Added last, so it is child 6 and drawn above any item that overlaps it.
        addView(menuButton);
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Opens a closed arc and closes an open one.
     */
    public void clickMenu() {
        open = !open;
        for (int i = 0; i < ITEM_ICONS.length; i++) {
            getChildAt(i).setVisibility(open ? VISIBLE : GONE);
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int spec = MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY);
        measureChildren(spec, spec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int right = r - l;
        int bottom = b - t;
        menuButton.layout(right - itemSize, bottom - itemSize, right, bottom);
        // The radius is the shorter side less one item, e.g. 300 by 400 pixels with 144-pixel
        // items gives 300 - 144 = 156.
        int radius = Math.min(right, bottom) - itemSize;
        for (int i = 0; i < ITEM_ICONS.length; i++) {
            // The items spread over a quarter circle from straight up to straight left.
            double angle = Math.PI / 2 * i / (ITEM_ICONS.length - 1);
            // With six items the angle steps by 18 degrees; item 0 (angle 0) lands at x = right -
            // itemSize, y = bottom - itemSize - radius, directly above the button, and item 5 (90
            // degrees) lands radius pixels to its left at the button's height.
            int x = right - itemSize - (int) (radius * Math.sin(angle));
            int y = bottom - itemSize - (int) (radius * Math.cos(angle));
            getChildAt(i).layout(x, y, x + itemSize, y + itemSize);
        }
    }

    public interface OnMenuItemClickListener {
        void onClick(View view, int pos);
    }
}
