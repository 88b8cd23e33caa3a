package com.renvevik.android.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Server answers kept as text files, and the shareable Uri of a saved file.
 */
public class CacheUtils {
    private static final String TAG = "CacheUtils";

    public static void saveCache(String dir, String key, String text) {
        try {
            new File(dir).mkdirs();
            Files.write(new File(dir, key).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "saveCache " + key, e);
        }
    }

    /**
     * The cached text at path, or "" when there is none.
     */
    public static String readCache(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static Uri getUri(Context context, String path) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }
}
