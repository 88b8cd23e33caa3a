/*
 * Reads and writes the app's private "config" preferences; get picks the typed getter from the
 * default's class, while put stores strings only.
 */
package com.renvevik.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    private static final String FILE_NAME = "config";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the value stored under key, of the type of the default.
     */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = preferences(context);
        // The default's runtime class chooses the getter: get(ctx, k, 0) calls getInt and returns
        // a boxed Integer the caller must cast; a value stored under another type throws
        // ClassCastException.
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // Strings, null and any other class land here; a null default yields null when the key is
        // absent.
        return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void put(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }
}
