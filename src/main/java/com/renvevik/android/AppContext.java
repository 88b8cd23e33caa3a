/*
 * Starts xUtils when the app launches and holds the preference keys and session id that login and
 * token renewal share.
 */
package com.renvevik.android;

import android.app.Application;

import org.xutils.x;

public class AppContext extends Application {
    public static final String TOKEN_KEY = "token";
    public static final String KEY_USER_ID = "user_id";

    public static String sessionId;

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
    }
}
