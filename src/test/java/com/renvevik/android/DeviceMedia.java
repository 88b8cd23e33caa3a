/*
 * A test content provider that stands in for the media store. AppTestCase registers it under
 * MediaStore's authority before each test and clears its list. An insert appends the given values
 * to a static list, which tests read directly. A query lists the data path of each stored row, and
 * call turns its argument into a content Uri. Delete and update change nothing.
 */
package com.renvevik.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, as far as the app uses it: rows inserted are kept and listed, and a
 * scanned file gets a content Uri.
 */
public class DeviceMedia extends ContentProvider {
    /**
     * Static so that tests can inspect what the app inserted through any provider instance. It
     * outlives a single test, which is why it is cleared in setup.
     */
    public static final List<ContentValues> inserted = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor has only the DATA column, whatever projection, selection or sort order the
        // caller passes.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        for (ContentValues values : inserted) {
            cursor.addRow(new Object[]{values.getAsString(MediaStore.MediaColumns.DATA)});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        inserted.add(values);
        // The id is the list's new size, so the first insert gets id 1 and the second gets id 2.
        return ContentUris.withAppendedId(uri, inserted.size());
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        // Uri.encode also escapes slashes, so an argument of /sdcard/a b.jpg becomes the single
        // segment %2Fsdcard%2Fa%20b.jpg.
        out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + Uri.encode(arg)));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
