package com.renvevik.android.upload;

/**
 * The storage endpoint that pictures are uploaded to, each under its key.
 */
public class UploadClient {
    private final String baseUrl;

    public UploadClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String urlFor(String key) {
        return baseUrl + key;
    }
}
