package com.renvevik.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ContentUtils {
    /**
     * The text URL-encoded as UTF-8, as the server expects free text.
     */
    public static String encodeContent(String content) {
        try {
            return URLEncoder.encode(content, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
