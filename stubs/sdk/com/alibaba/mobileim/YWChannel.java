// Stand-in for the chat service's YWChannel (not served): hands out the app's resources.
package com.alibaba.mobileim;

import android.content.res.Resources;

import org.xutils.x;

public class YWChannel {
    public static Resources getResources() {
        return x.app().getResources();
    }
}
