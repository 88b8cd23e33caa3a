/*
 * An ImageView that carries the data of what it marks on a page: a MultiItem for the reader's own
 * item, or a type, id, position and URL for an xpoint, along with references to a companion
 * ImageView, a DonutProgress ring and a RelativeLayout, and a stored width and height. Every field
 * is set through its setter; only item, the two sizes and the public circleProgress can be read
 * back.
 */
package com.renvevik.android.widget;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.renvevik.android.entry.MultiItem;

/**
 * The icon of a reader's own item or of a server xpoint on a page, with what it stands for.
 */
public class MultiView extends ImageView {
    public DonutProgress circleProgress;
    private ImageView imageView;
    private RelativeLayout layout;
    private MultiItem item;
    private int type;
    private int pid;
    private double px, py;
    private String url;
    private int widthSize, heightSize;

    /**
     * Only this constructor exists, so instances are made in code, not inflated from XML.
     */
    public MultiView(Context context) {
        super(context);
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setCircleProgress(DonutProgress circleProgress) {
        this.circleProgress = circleProgress;
    }

    public void setLayout(RelativeLayout layout) {
        this.layout = layout;
    }

    public MultiItem getItem() {
        return item;
    }

    public void setItem(MultiItem item) {
        this.item = item;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setPx(double px) {
        this.px = px;
    }

    public void setPy(double py) {
        this.py = py;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWidthSize() {
        return widthSize;
    }

    public void setWidthSize(int widthSize) {
        this.widthSize = widthSize;
    }

    public int getHeightSize() {
        return heightSize;
    }

    public void setHeightSize(int heightSize) {
        this.heightSize = heightSize;
    }
}
