package com.renvevik.android.utils;

import java.io.File;

import org.xutils.x;

public class StorageUtils {
    /**
     * The app's own folder on external storage, made if missing, ending in "/".
     */
    public static String getRootPath() {
        File root = x.app().getExternalFilesDir(null);
        root.mkdirs();
        return root.getAbsolutePath() + "/";
    }
}
