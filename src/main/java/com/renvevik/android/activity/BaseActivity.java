/*
 * Base for the app's screens: each one gets the shared TokenHelper and has its xUtils-annotated
 * views and click handlers injected on create. Permissions are handled in two steps.
 * requestPermission asks only for what is not yet held and parks the callback, and
 * onRequestPermissionsResult answers it once. One callback is parked at a time, so a second
 * request made before the answer replaces the first.
 */
package com.renvevik.android.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.renvevik.android.core.TokenHelper;

import java.util.ArrayList;

import org.xutils.x;

public class BaseActivity extends FragmentActivity {
    private static final int PERMISSION_REQUEST_CODE = 1000;

    public TokenHelper mHelper;
    private PermissionCallback permissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = TokenHelper.getInstance();
        // Runs after super.onCreate and sets the @ContentView layout before injecting, so
        // subclasses can use their @ViewInject fields right after calling super.
        x.view().inject(this);
    }

    /**
     * Calls onGranted at once when every permission is held; otherwise asks the user and answers
     * from onRequestPermissionsResult.
     */
    public void requestPermission(ArrayList<String> permissions, boolean showDialog, PermissionCallback callback) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
        } else {
            permissionCallback = callback;
            requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE || permissionCallback == null) {
            return;
        }
        PermissionCallback callback = permissionCallback;
        // Clearing the field before calling back means a repeated or late result for the same code
        // is ignored.
        permissionCallback = null;
        // An empty result array counts as denied; results {GRANTED, DENIED} also give false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }
}
