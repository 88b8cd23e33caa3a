package com.renvevik.android;

import android.app.Application;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.renvevik.android.activity.DianXActivity;
import com.renvevik.android.data.DownloadManager;
import com.taobao.openimui.sample.ChattingOperationCustomSample;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.db.DbManagerImpl;
import org.xutils.x;

import bookserver.BookServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs the app against the stub book server, reached as the JVM's HTTP proxy, with the
 * libraries' singletons set back to this test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static BookServer server;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        if (server == null) {
            server = new BookServer(0);
        }
        server.useAsProxy();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        setStatic(x.Ext.class, "app", app);
        ((Map<?, ?>) getStatic(DbManagerImpl.class, "DAO_MAP")).clear();
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        setStatic(DiskLruCacheWrapper.class, "wrapper", null);
        setStatic(DownloadManager.class, "instance", null);
        AppContext.sessionId = null;
        DianXActivity.repeatMode = 0;
        DianXActivity.translateOn = true;
        ChattingOperationCustomSample.sentQuestions.clear();
        DeviceMedia.inserted.clear();
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    /** Logs the reader in as the server's user would be after logging in. */
    protected void loggedIn() {
        AppContext.sessionId = server.newSession("1001");
    }

    /** Taps a view as a user would: xUtils drops a tap that comes within 300 ms of the last one. */
    protected static void tap(View view) {
        try {
            setStatic(Class.forName("org.xutils.view.EventListenerManager$DynamicHandler"), "lastClickTime", 0L);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertEquals("tapped view is shown", View.VISIBLE, view.getVisibility());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for half a second, for answers that change nothing on screen. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
