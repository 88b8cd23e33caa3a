/*
 * Robolectric tests for a book page's server items: each test opens the book (ReaderTest.openBook
 * with the book intent and 3) and waits until the current page fragment holds four MultiView
 * items. The tests click those items and check the icons, screen positions, media playback,
 * started activities and the link download's states. xViews finds the items in the fragment's
 * root_view and icon reads which drawable resource an item shows. Later clicks on the link depend
 * on the download task that earlier clicks started. The last test ends the server's sessions to
 * reach the login screen.
 */
package com.renvevik.android;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvevik.android.activity.DianXActivity;
import com.renvevik.android.activity.FloatActivity;
import com.renvevik.android.activity.ImagePreviewActivity;
import com.renvevik.android.activity.LoginActivity;
import com.renvevik.android.data.DownloadManager;
import com.renvevik.android.data.DownloadState;
import com.renvevik.android.data.DownloadTask;
import com.renvevik.android.entry.LocalMedia;
import com.renvevik.android.fragment.BookDianXPageDrawFragment;
import com.renvevik.android.utils.MediaPlayerUtils;
import com.renvevik.android.utils.StorageUtils;
import com.renvevik.android.widget.MultiView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class XPointTest extends AppTestCase {
    static final String BASE = "http://books.example/files/p/";

    /** The page's server items, in the order they came. */
    static List<MultiView> xViews(BookDianXPageDrawFragment page) {
        // Only children of root_view with id multi_layout count, and the item is taken as the last
        // child of each such layout, so the list follows root_view's child order.
        List<MultiView> views = new ArrayList<>();
        ViewGroup root = (ViewGroup) page.getView().findViewById(R.id.root_view);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child.getId() == R.id.multi_layout) {
                ViewGroup layout = (ViewGroup) child;
                views.add((MultiView) layout.getChildAt(layout.getChildCount() - 1));
            }
        }
        return views;
    }

    static int icon(ImageView view) {
        // Compares resource ids instead of pixels: Robolectric's shadow drawable reports the
        // resource the drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static DianXActivity openBook() {
        DianXActivity activity = ReaderTest.openBook(ReaderTest.bookIntent(1, true), 3);
        // Waits for exactly four items; the tests index them 0 to 3 and expect audio, video, image
        // and link in that order.
        waitFor("the xpoints", () -> xViews(activity.getCurrentFragment()).size() == 4);
        return activity;
    }

    @Test
    public void eachXPointShowsWithItsTypesIconAtItsPlaceAndOpensByType() {
        loggedIn();
        DianXActivity activity = openBook();
        BookDianXPageDrawFragment page = activity.getCurrentFragment();
        List<MultiView> views = xViews(page);
        assertEquals(R.drawable.dianx_audio_icon, icon(views.get(0)));
        assertEquals(R.drawable.dianx_video_icon, icon(views.get(1)));
        assertEquals(R.drawable.btn_dianx_custom_image_selector, icon(views.get(2)));
        assertEquals(R.mipmap.icon_shujia_linkicon_dianx_pre, icon(views.get(3)));
        // The position sits on the item's multi_layout parent, not on the MultiView itself.
        ViewGroup.MarginLayoutParams place = (ViewGroup.MarginLayoutParams) ((View) views.get(1).getParent()).getLayoutParams();
        // The server x is scaled and truncated: with scaleX 0.8, 450 gives a left margin of 360.
        assertEquals((int) (450 * page.scaleX), place.leftMargin);
        // The top margin adds the page image's y offset before truncating, so the item lines up
        // with the page image rather than with the top of the root view.
        assertEquals((int) (page.getView().findViewById(R.id.book_page_image).getY() + 150 * page.scaleY), place.topMargin);

        ReaderTest.playable(BASE + "x41.mp3");
        views.get(0).performClick();
        waitFor("playing", MediaPlayerUtils::isPlaying);
        assertEquals(BASE + "x41.mp3", MediaPlayerUtils.currentSource);
        ViewGroup root = (ViewGroup) page.getView().findViewById(R.id.root_view);
        // The playing indicator is expected as the last child of root_view, after every item
        // layout, and its animation must already be running.
        ImageView playing = (ImageView) root.getChildAt(root.getChildCount() - 1);
        assertTrue(((AnimationDrawable) playing.getDrawable()).isRunning());

        views.get(1).performClick();
        // getNextStartedActivity removes the intent it returns, so each later click's intent is
        // the next one read.
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(FloatActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(BASE + "x42.mp4", video.getStringExtra("extra_url"));
        assertTrue(video.getBooleanExtra("show_close", false));

        views.get(2).performClick();
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(BASE + "x43.png", ((List<LocalMedia>) image.getSerializableExtra("previewList")).get(0).getPath());
    }

    @Test
    public void aLinkDownloadsPausesResumesOpensAndIsKnownWhenThePageIsBuiltAgain() throws Exception {
        loggedIn();
        DianXActivity activity = openBook();
        MultiView link = xViews(activity.getCurrentFragment()).get(3);
        String savePath = StorageUtils.getRootPath() + "x44.pdf";

        // The first click starts the download and the second pauses it; the ring then shows 暂停 and
        // no file exists yet at the save path.
        link.performClick();
        link.performClick();
        DownloadTask task = DownloadManager.getInstance().findTask(BASE + "x44.pdf");
        waitFor("the pause", () -> task.getState() == DownloadState.STOPPED);
        assertEquals("暂停", link.circleProgress.getText());
        assertFalse(new File(savePath).exists());

        // A third click resumes the download to the end: 20000 bytes, progress 100, the ring
        // hidden and the link icon shown.
        link.performClick();
        waitFor("the download", () -> task.getState() == DownloadState.FINISHED);
        assertEquals(savePath, task.getSavePath());
        assertEquals(20000, new File(savePath).length());
        assertEquals(100, task.getProgress());
        assertEquals(View.GONE, link.circleProgress.getVisibility());
        assertEquals(R.drawable.dianx_link_icon, icon(link));

        // Once the file is finished, a click opens it with ACTION_VIEW and the PDF type instead of
        // downloading it again.
        link.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());

        // the app is closed and the book opened again: the finished link is known from the database
        setStatic(DownloadManager.class, "instance", null);
        DianXActivity again = openBook();
        assertEquals(R.drawable.dianx_link_icon, icon(xViews(again.getCurrentFragment()).get(3)));
    }

    @Test
    public void aLinkPausedAndTappedAgainAtOnceResumes() {
        loggedIn();
        MultiView link = xViews(openBook().getCurrentFragment()).get(3);
        // Three clicks with no wait between them must still end in FINISHED, so a resume given
        // before the pause has settled may not be lost.
        link.performClick();
        link.performClick();
        link.performClick();
        DownloadTask task = DownloadManager.getInstance().findTask(BASE + "x44.pdf");
        waitFor("the download", () -> task.getState() == DownloadState.FINISHED);
    }

    @Test
    public void loadPointsOpensTheServersFileOrAsksForLoginOrShowsTheError() {
        loggedIn();
        DianXActivity activity = openBook();
        BookDianXPageDrawFragment page = activity.getCurrentFragment();
        // Asks for the file with type 2 and id 42; the URL that FloatActivity receives is the one
        // the server answers, under files/x/ rather than BASE.
        page.loadPoints(2, 42);
        waitFor("the video", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(FloatActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://books.example/files/x/x42.mp4", video.getStringExtra("extra_url"));

        // An id the server does not know must show the server's error text as a toast.
        page.loadPoints(2, 99);
        waitFor("the error", () -> "资源不存在".equals(ShadowToast.getTextOfLatestToast()));

        // Empties the recorded starts for a result, so the check below sees only the start caused
        // by the request made after the sessions end.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the fragment's starts are recorded here too
        }
        // With every session gone, the next loadPoints must lead to LoginActivity being started
        // for a result.
        server.endSessions();
        page.loadPoints(2, 42);
        waitFor("the login screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
