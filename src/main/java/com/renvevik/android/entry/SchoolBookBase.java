/*
 * A server answer describing a book: its name, an ONLINE_BASE string and its pages as DianXPage
 * entries, plus BaseEntry's error fields.
 */
package com.renvevik.android.entry;

import java.util.List;

public class SchoolBookBase extends BaseEntry {
    private String BOOK_NAME;
    private String ONLINE_BASE;
    private List<DianXPage> sPages;

    public String getBOOK_NAME() {
        return BOOK_NAME;
    }

    public String getONLINE_BASE() {
        return ONLINE_BASE;
    }

    public List<DianXPage> getsPages() {
        return sPages;
    }
}
