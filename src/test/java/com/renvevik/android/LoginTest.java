/*
 * Robolectric tests of how the reader and the login screen handle a missing, stored or refused
 * session. Each test first puts a token into preferences, or leaves none, and only then calls
 * openBook, so the token is already present when the reader starts. Each test then checks whether
 * the page's AreaView points appear, whether the reader asked for LoginActivity, and what requests
 * the fake server saw. pids reads the points through ReaderTest.areas, and typeLogin drives one
 * login attempt from the intent the reader asked with.
 */
package com.renvevik.android;

import android.content.Intent;
import android.widget.EditText;

import com.renvevik.android.activity.DianXActivity;
import com.renvevik.android.activity.LoginActivity;
import com.renvevik.android.activity.MainActivity;
import com.renvevik.android.fragment.BookDianXPageDrawFragment;
import com.renvevik.android.utils.PreferenceHelper;
import com.renvevik.android.widget.AreaView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {

    /**
     * Returns the pid of each AreaView on the current page, in the order the views are children of
     * the page; an empty list means no point has been drawn.
     */
    static List<Integer> pids(DianXActivity activity) {
        List<Integer> pids = new ArrayList<>();
        for (AreaView area : ReaderTest.areas(activity.getCurrentFragment())) {
            pids.add(area.getPid());
        }
        return pids;
    }

    /** Opens book 3, whose page points need a session, from the launcher. */
    static DianXActivity openBook(int bookId) {
        // Setting up MainActivity first fills its static screenWidth and screenHeight, which
        // ReaderTest compares the page's size against.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The reader opens the given book with the online flag false and the fixed third-party id
        // that bookIntent adds.
        DianXActivity activity = Robolectric.buildActivity(DianXActivity.class, ReaderTest.bookIntent(bookId, false)).setup().get();
        // This waits only until the page's view exists; the points may still be loading, so
        // callers wait on pids on their own.
        waitFor("the page", () -> activity.getCurrentFragment() != null && activity.getCurrentFragment().getView() != null);
        return activity;
    }

    /**
     * Builds a new LoginActivity from the given intent on every call, fills both fields and taps
     * login; callers use the returned activity to check whether it finished and with what result.
     */
    static LoginActivity typeLogin(Intent intent, String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.edit_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        tap(login.findViewById(R.id.btn_login));
        return login;
    }

    @Test
    public void withoutATokenThePointsAskForTheLoginScreenAndArriveAfterLoggingIn() {
        DianXActivity activity = openBook(3);
        // With no token stored, the page asks for the login screen for a result; peek leaves the
        // request queued so the next line can take it.
        waitFor("the login screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(BookDianXPageDrawFragment.REQUEST_LOGIN_DIANDU, asked.requestCode);
        // While there is no session, the page draws no points.
        assertTrue(pids(activity).isEmpty());

        // A wrong password leaves this login screen open and shows the refusal toast.
        LoginActivity wrong = typeLogin(asked.intent, "13800000001", "wrong");
        waitFor("the refusal", () -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(wrong.isFinishing());

        // A second LoginActivity, built from the same intent with the right password, finishes and
        // stores both the token and the user id.
        LoginActivity login = typeLogin(asked.intent, "13800000001", "reader123");
        waitFor("logged in", login::isFinishing);
        assertEquals(LoginActivity.RESULT_LOGGED_IN, shadowOf(login).getResultCode());
        assertEquals("token-1001", PreferenceHelper.getString(app, AppContext.TOKEN_KEY, ""));
        assertEquals("1001", PreferenceHelper.getString(app, AppContext.KEY_USER_ID, ""));
        assertNotNull(AppContext.sessionId);

        // Robolectric does not hand the login result back by itself, so it is delivered here; only
        // after this does the page ask for its points again.
        shadowOf(activity).receiveResult(asked.intent, LoginActivity.RESULT_LOGGED_IN, shadowOf(login).getResultIntent());
        // the book loads again and the page's points are asked for again: both bring the same points
        waitFor("the points", () -> new HashSet<>(pids(activity)).equals(new HashSet<>(Arrays.asList(51, 52))));
    }

    @Test
    public void aStoredTokenRenewsTheSessionSoThePointsArriveWithoutTheLoginScreen() {
        // The token must be stored before openBook so that the reader finds it when it starts.
        PreferenceHelper.put(app, AppContext.TOKEN_KEY, "token-1001");
        DianXActivity activity = openBook(3);
        waitFor("the points", () -> pids(activity).size() == 2);
        assertEquals(Arrays.asList(51, 52), pids(activity));
        // Nothing was started, so the login screen was never asked for.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(server.requests.contains("/applicationuser/v2/tokenAsync"));
    }

    @Test
    public void aBookThatNeedsASessionLoadsAgainOnceTheTokenRenewedIt() {
        PreferenceHelper.put(app, AppContext.TOKEN_KEY, "token-1001");
        DianXActivity activity = openBook(2);
        // Book 2 opens only once a session exists; its name and single page show that it loaded
        // after the token renewed the session.
        assertEquals("语文 一年级下册", activity.book.getBOOK_NAME());
        assertEquals(1, activity.viewPager.getAdapter().getCount());
    }

    @Test
    public void aRefusedTokenLeavesTheSessionAndThePageAsTheyWere() {
        // The fake server refuses this token.
        PreferenceHelper.put(app, AppContext.TOKEN_KEY, "token-unknown");
        DianXActivity activity = openBook(3);
        waitFor("the refusal", () -> server.requests.contains("/applicationuser/v2/tokenAsync"));
        // settle() runs after the token request is seen, so the checks below see the state after
        // the refusal has been handled rather than before.
        settle();
        assertNull(AppContext.sessionId);
        assertTrue(pids(activity).isEmpty());
        // A refused token does not fall back to the login screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
