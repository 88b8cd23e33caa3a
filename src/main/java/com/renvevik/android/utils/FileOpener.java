/*
 * Opens a file in another app through an ACTION_VIEW intent, taking the MIME type from the path's
 * extension and then from the content resolver.
 */
package com.renvevik.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.renvevik.android.R;

public class FileOpener {
    /**
     * Opens the file at uri in an app that views its type, known from the path's extension.
     */
    public static void open(Context context, String path, Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        // Lowercased so "PDF" and "pdf" map alike; an empty extension matches no type and falls to
        // the resolver.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (type == null) {
            type = context.getContentResolver().getType(uri);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        // The read grant lets the viewer open a provider Uri, and NEW_TASK allows starting from a
        // context that is not an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_viewer, Toast.LENGTH_SHORT).show();
        }
    }
}
