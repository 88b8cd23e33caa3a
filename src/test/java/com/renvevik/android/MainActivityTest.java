/*
 * Tests of the launcher screen. The package's launch intent resolves to MainActivity, which stores
 * the display size in static fields when it is set up. Its buttons start the reader, the question
 * screen and the two expand screens. The reader button takes the book id from a text field; when
 * the field is empty it starts nothing and shows a toast asking for an id.
 */
package com.renvevik.android;

import android.content.Intent;
import android.widget.EditText;

import com.renvevik.android.activity.DianXActivity;
import com.renvevik.android.activity.ExpandActivity;
import com.renvevik.android.activity.ExpandDetailActivity;
import com.renvevik.android.activity.MainActivity;
import com.renvevik.android.activity.PublishQuestionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    @Test
    public void launcherStartsMainActivityWhoseEntriesOpenEachScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // screenWidth and screenHeight are static, so after a single setup they equal the display
        // metrics.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, MainActivity.screenWidth);
        assertEquals(app.getResources().getDisplayMetrics().heightPixels, MainActivity.screenHeight);

        ((EditText) activity.findViewById(R.id.edit_book_id)).setText("7");
        // The id typed as text reaches the reader as an int extra: "7" becomes 7.
        tap(activity.findViewById(R.id.btn_open_book));
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(DianXActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(7, reader.getIntExtra(DianXActivity.BOOK_ID_EXTRA, 0));

        // The two arrays pair by index, so entries[i] must start screens[i];
        // getNextStartedActivity takes each intent off the queue, so each check sees only the
        // intent from its own tap.
        int[] entries = {R.id.btn_question, R.id.btn_expand, R.id.btn_expand_detail};
        Class<?>[] screens = {PublishQuestionActivity.class, ExpandActivity.class, ExpandDetailActivity.class};
        for (int i = 0; i < entries.length; i++) {
            tap(activity.findViewById(entries[i]));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void readerEntryWithoutBookIdAsksForOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the book id field left empty, no activity is started.
        tap(activity.findViewById(R.id.btn_open_book));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.enter_book_id), ShadowToast.getTextOfLatestToast());
    }
}
