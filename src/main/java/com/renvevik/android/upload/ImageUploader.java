/*
 * Posts one local file as a multipart body to the URL that UploadClient builds from a key, using
 * xUtils' HTTP client, and turns its progress, success, error and cancel events into
 * UploadCallback calls. The callback is a single field, so every upload started on one instance
 * reports to whatever callback was set last.
 */
package com.renvevik.android.upload;

import android.content.Context;
import android.util.Log;

import com.renvevik.android.utils.ApiEndpoints;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Uploads a picture file under its key to the storage endpoint; the callbacks come on the main thread.
 */
public class ImageUploader {
    private static final String TAG = "ImageUploader";
    /**
     * Must be set before upload runs; the event handlers call it without a null check.
     */
    private UploadCallback uploadCallback;

    public UploadClient createClient(Context context) {
        return new UploadClient(ApiEndpoints.ossBaseUrl);
    }

    public void setUploadCallback(UploadCallback uploadCallback) {
        this.uploadCallback = uploadCallback;
    }

    public void upload(UploadClient client, final String key, String path) {
        RequestParams params = new RequestParams(client.urlFor(key));
        params.setMultipart(true);
        params.addBodyParameter("file", new File(path));
        x.http().post(params, new Callback.ProgressCallback<String>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                // Counts only the sending side and skips an unknown total of zero; the product is
                // taken in long before the cast, so 512 of 2048 bytes gives 51200 / 2048 = 25.
                if (isUploading && total > 0) {
                    uploadCallback.onProgress((int) (current * 100 / total));
                }
            }

            @Override
            public void onSuccess(String result) {
                // Reports the key it was given, not the server's reply text.
                uploadCallback.onSuccess(key);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e(TAG, "upload " + key, ex);
                uploadCallback.onFailure();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                uploadCallback.onFailure();
            }

            @Override
            public void onFinished() {
            }
        });
    }

    public interface UploadCallback {
        void onProgress(int progress);

        void onSuccess(String key);

        void onFailure();
    }
}
