/*
 * Has no layout of its own: on create it makes the target file and hands its file URI to the
 * camera app. When the camera returns OK and the file exists, the answer carries the file both as
 * the data URI and as the absolute path in "result_path". Any other outcome finishes with no
 * result set, so the caller gets a canceled result.
 */
package com.renvevik.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.renvevik.android.utils.ImageSelectorHelper;

import java.io.File;

/**
 * Asks the camera for a photo into a new camera image file and answers with that file.
 */
public class TakePhoto extends BaseActivity {
    private static final int REQUEST_CAPTURE = 1;

    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoFile = ImageSelectorHelper.createCameraImageFile(this);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && photoFile.exists()) {
            Intent result = new Intent();
            result.setData(Uri.fromFile(photoFile));
            result.putExtra("result_path", photoFile.getAbsolutePath());
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
