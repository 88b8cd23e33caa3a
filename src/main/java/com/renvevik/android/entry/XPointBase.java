/*
 * A server answer with a page's list of XPoints and a urlBase string beside them.
 */
package com.renvevik.android.entry;

import java.util.List;

public class XPointBase extends BaseEntry {
    private List<XPoints> xPoints;
    private String urlBase;

    public List<XPoints> getxPoints() {
        return xPoints;
    }

    public String getUrlBase() {
        return urlBase;
    }
}
