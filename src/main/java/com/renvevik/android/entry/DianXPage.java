/*
 * One page of a school book in a server answer: its id, its image and its item count, serializable
 * for passing between components.
 */
package com.renvevik.android.entry;

import java.io.Serializable;

public class DianXPage implements Serializable {
    private int PAGE_ID;
    private String PAGE_IMAGE;
    private int ITEM_COUNT;

    public int getPAGE_ID() {
        return PAGE_ID;
    }

    public String getPAGE_IMAGE() {
        return PAGE_IMAGE;
    }

    public int getITEM_COUNT() {
        return ITEM_COUNT;
    }
}
