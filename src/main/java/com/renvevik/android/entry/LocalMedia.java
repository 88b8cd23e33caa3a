package com.renvevik.android.entry;

import java.io.Serializable;

/**
 * A picture on the device, by its file path.
 */
public class LocalMedia implements Serializable {
    private String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
