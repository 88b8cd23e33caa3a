/*
 * A View subclass that adds nothing of its own; its constructor only passes the context and the
 * inflated layout attributes to View.
 */
package com.renvevik.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SwitchButtonView extends View {
    public SwitchButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
