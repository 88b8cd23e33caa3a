/*
 * Posts the trimmed phone and the password as body fields to the login endpoint through xUtils.
 * The reply is decrypted with BookCipher and parsed as JSON, and a nonzero errorCode shows the
 * server's errorInfo as a toast. On success, TOKEN and USER_ID go to preferences, where
 * TokenHelper later reads the token, and SESSION_ID goes to the shared session field. A decrypt,
 * parse or missing-field failure, or a network error, ends in the generic error toast and the
 * screen stays open.
 */
package com.renvevik.android.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvevik.android.AppContext;
import com.renvevik.android.R;
import com.renvevik.android.core.TokenHelper;
import com.renvevik.android.utils.ApiEndpoints;
import com.renvevik.android.utils.BookCipher;
import com.renvevik.android.utils.PreferenceHelper;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Logs in with phone and password; on success stores the token, the user id and the session, and
 * answers 220 so the reader loads again.
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
    /**
     * Sent as the result code in place of RESULT_OK.
     */
    public static final int RESULT_LOGGED_IN = 220;

    @ViewInject(R.id.edit_phone)
    private EditText phoneEdit;
    @ViewInject(R.id.edit_password)
    private EditText passwordEdit;

    @Event(R.id.btn_login)
    private void onLoginClick(View v) {
        RequestParams params = new RequestParams(TokenHelper.USER_API_BASE + ApiEndpoints.loginPath);
        // Only the phone is trimmed; the password is sent as typed, so spaces in it are kept.
        params.addBodyParameter("phone", phoneEdit.getText().toString().trim());
        params.addBodyParameter("password", passwordEdit.getText().toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JsonObject answer = JsonParser.parseString(BookCipher.decryptWithFallbackKey(result)).getAsJsonObject();
                    if (answer.get("errorCode").getAsInt() != 0) {
                        showToast(answer.get("errorInfo").getAsString());
                        return;
                    }
                    // Fields are stored one by one. If a later field is missing, the exception
                    // skips the result and finish, but values already stored stay saved.
                    PreferenceHelper.put(LoginActivity.this, AppContext.TOKEN_KEY, answer.get("TOKEN").getAsString());
                    PreferenceHelper.put(LoginActivity.this, AppContext.KEY_USER_ID, answer.get("USER_ID").getAsString());
                    AppContext.sessionId = answer.get("SESSION_ID").getAsString();
                    setResult(RESULT_LOGGED_IN, new Intent());
                    finish();
                } catch (Exception e) {
                    showToast(getString(R.string.error_message));
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                showToast(getString(R.string.error_message));
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
