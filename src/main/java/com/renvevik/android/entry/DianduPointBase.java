/*
 * A server answer carrying a page's reading points and a urlBase string sent beside them.
 */
package com.renvevik.android.entry;

import java.util.List;

public class DianduPointBase extends BaseEntry {
    private List<DianduPoint> points;
    private String urlBase;

    public List<DianduPoint> getPoints() {
        return points;
    }

    public String getUrlBase() {
        return urlBase;
    }
}
