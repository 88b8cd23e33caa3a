/*
 * One shared instance renews the session: it reads the token from preferences, posts it to the
 * token endpoint, decrypts and parses the reply, and stores SESSION_ID in AppContext. refreshToken
 * and loginWithToken both run this same request, and the caller's code comes back unchanged so the
 * caller can tell which request answered. The listener is a single field, so the most recently set
 * listener gets every later answer, including answers to requests started before it was set.
 */
package com.renvevik.android.core;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvevik.android.AppContext;
import com.renvevik.android.utils.ApiEndpoints;
import com.renvevik.android.utils.BookCipher;
import com.renvevik.android.utils.PreferenceHelper;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Renews the session with the stored token and tells its listener how that went.
 */
public class TokenHelper {
    private static final String TAG = "TokenHelper";
    public static final String USER_API_BASE = "http://api.service.example/";

    /**
     * Created lazily; getInstance is synchronized so two threads can't make two instances.
     */
    private static TokenHelper instance;
    private TokenListener listener;

    public static synchronized TokenHelper getInstance() {
        if (instance == null) {
            instance = new TokenHelper();
        }
        return instance;
    }

    public void setOnTokenListener(TokenListener listener) {
        this.listener = listener;
    }

    public void refreshToken(int code, Activity activity) {
        postToken(code, activity);
    }

    public void loginWithToken(int code, Activity activity) {
        postToken(code, activity);
    }

    private void postToken(final int code, Activity activity) {
        String token = PreferenceHelper.getString(activity, AppContext.TOKEN_KEY, "");
        // With no stored token, nothing is sent and onTokenCleared is called right away, without
        // the code.
        if (TextUtils.isEmpty(token)) {
            if (listener != null) {
                listener.onTokenCleared();
            }
            return;
        }
        RequestParams params = new RequestParams(USER_API_BASE + ApiEndpoints.tokenAsyncPath);
        params.addBodyParameter("token", token);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JsonObject answer = JsonParser.parseString(BookCipher.decryptWithFallbackKey(result)).getAsJsonObject();
                    // errorCode 0 is success. Any other value, or a reply that fails to decrypt or
                    // parse, falls through to onTokenFailed.
                    if (answer.get("errorCode").getAsInt() == 0) {
                        AppContext.sessionId = answer.get("SESSION_ID").getAsString();
                        if (listener != null) {
                            listener.onTokenResult(code);
                        }
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "tokenAsync", e);
                }
                if (listener != null) {
                    listener.onTokenFailed(code);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (listener != null) {
                    listener.onTokenFailed(code);
                }
            }

            // A cancelled request tells the listener nothing.
            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    public interface TokenListener {
        void onTokenResult(int code);

        void onTokenFailed(int code);

        void onTokenCleared();
    }
}
