/*
 * Builds timestamped image file paths under an ImageSelector folder and date-named directory
 * paths, finds a txt file in a directory, and registers a video file with MediaStore. The camera
 * and crop helpers share createImageFile and differ only in the subfolder. insertVideo turns the
 * Uri into a File and inserts the row that buildVideoValues fills into the external video table.
 */
package com.renvevik.android.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.VideoColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageSelectorHelper {
    public final static String jpegExtension = ".JPEG";

    public final static String imageSelectorDir = "ImageSelector";
    public final static String cameraImageDir = "/" + imageSelectorDir + "/CameraImage/";
    public final static String cropImageDir = "/" + imageSelectorDir + "/CropImage/";

    public static File createCameraImageFile(Context context) {
        return createImageFile(context, cameraImageDir);
    }

    private static Context appContext;
    private static Uri videoUri;

    public static File createCropImageFile(Context context) {
        return createImageFile(context, cropImageDir);
    }

    /**
     * Uses shared external storage when it is mounted and the app cache directory otherwise, and
     * returns a File that is not yet created on disk. The name has one-second resolution, so two
     * calls within the same second return the same path.
     */
    private static File createImageFile(Context context, String childDir) {
        File baseDir;
        //是否存在sd卡
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            baseDir = Environment.getExternalStorageDirectory();
        } else {
            baseDir = context.getCacheDir();
        }
        File root = new File(baseDir.getAbsolutePath() + childDir);
        if (!root.exists()) {
            root.mkdirs();
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        String imageFileName = imageSelectorDir + "_" + timeStamp;
        return new File(root, imageFileName + jpegExtension);
    }

    /**
     * Appends the current date as yyyy-MM-dd plus a slash, with no separator in between, so
     * baseDir must already end in one. For example, "books/" becomes "books/" followed by the date
     * and "/".
     */
    public static String dailyDirPath(String baseDir) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String dateSuffix = dateFormat.format(new Date()) + "/";

        return baseDir + dateSuffix;
    }

    /**
     * Returns dirPath, a slash and the first entry whose name ends in txt; no dot is required, so
     * both "a.txt" and "atxt" match. File.list has no fixed order, so the pick can vary when
     * several files match. An empty path, a non-directory (list returns null) or no match all
     * return "".
     */
    public static String findTxtFile(String dirPath) {
        if (TextUtils.isEmpty(dirPath)) {
            return "";
        }

        File dir = new File(dirPath);

        String[] names = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.endsWith("txt");
            }
        });
        if (names == null) {
            return "";
        }

        if (names.length > 0) {
            return dirPath + "/" + names[0];
        }

        return "";
    }

    public static void insertVideo(Context context, Uri uri) {
        appContext = context.getApplicationContext();
        videoUri = uri;
        ContentResolver contentResolver = context.getContentResolver();
        File videoFile = null;
        try {
            // new File(URI) accepts only absolute file: URIs, so a content: Uri parses here but
            // then throws IllegalArgumentException, which is not caught.
            videoFile = new File(new URI(uri.toString()));
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        long dateTaken = System.currentTimeMillis();

        ContentValues values = buildVideoValues(context, videoFile, dateTaken);
        contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Every date column gets the same timeMillis, and the MIME type is always video/3gp.
     * File.length returns 0 for a missing file, so the row then records size 0.
     */
    public static ContentValues buildVideoValues(Context context, File file,
                                                 long timeMillis) {
        ContentValues values = new ContentValues();
        values.put(VideoColumns.TITLE, file.getName());
        values.put(VideoColumns.DISPLAY_NAME, file.getName());
        values.put(VideoColumns.MIME_TYPE, "video/3gp");
        values.put(VideoColumns.DATE_TAKEN, timeMillis);
        values.put(VideoColumns.DATE_MODIFIED, timeMillis);

        values.put(VideoColumns.DATE_ADDED, timeMillis);
        values.put(VideoColumns.DATA, file.getAbsolutePath());
        values.put(VideoColumns.SIZE, file.length());
        return values;
    }

}
