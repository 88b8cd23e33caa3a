/*
 * Robolectric tests of the book reader DianXActivity. bookIntent builds the intent from a book id
 * and the online flag. openBook sets up the launcher and then the reader, and waits for the
 * current page's view and for the expected number of AreaView points, which areas reads straight
 * from the page's root_view. Playback is watched through ShadowMediaPlayer: a create listener
 * records every player in plays, playable registers a source, and played lists the source of each
 * player that got one. Other tests cover the page menu, the page kept across stop, an unknown
 * book, and an answer that does not decrypt.
 */
package com.renvevik.android;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renvevik.android.activity.DianXActivity;
import com.renvevik.android.activity.MainActivity;
import com.renvevik.android.fragment.BookDianXPageDrawFragment;
import com.renvevik.android.utils.MediaPlayerUtils;
import com.renvevik.android.widget.AreaView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReaderTest extends AppTestCase {
    /** the players the app made that were given a source: one a play */
    protected final List<ShadowMediaPlayer> plays = new ArrayList<>();

    @Before
    public void countPlays() {
        // The listener is set before each test, and plays is an instance field, so it holds only
        // the players created during this test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> plays.add(shadow));
    }

    static Intent bookIntent(int bookId, boolean online) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DianXActivity.class);
        intent.putExtra(DianXActivity.BOOK_ID_EXTRA, bookId);
        intent.putExtra(DianXActivity.ONLINE_EXTRA, online);
        // Every book opened here carries the same third-party id, 5.
        intent.putExtra(DianXActivity.THIRD_BOOK_ID_EXTRA, 5);
        return intent;
    }

    static List<AreaView> areas(BookDianXPageDrawFragment page) {
        List<AreaView> areas = new ArrayList<>();
        // Only direct children of root_view that are AreaViews count, in child order; the tests
        // read that order as the order of the points.
        ViewGroup root = (ViewGroup) page.getView().findViewById(R.id.root_view);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof AreaView) {
                areas.add((AreaView) root.getChildAt(i));
            }
        }
        return areas;
    }

    /** Opens the book from the launcher, as the reader does, and waits for the first page's points. */
    static DianXActivity openBook(Intent intent, int points) {
        Robolectric.buildActivity(MainActivity.class).setup();
        final DianXActivity activity = Robolectric.buildActivity(DianXActivity.class, intent).setup().visible().get();
        waitFor("pages", () -> activity.getCurrentFragment() != null && activity.getCurrentFragment().getView() != null);
        // The wait ends only at exactly the given count; any other count keeps it waiting.
        waitFor("points", () -> areas(activity.getCurrentFragment()).size() == points);
        return activity;
    }

    static void playable(String url) {
        // ShadowMediaPlayer can only play a source that has media info; this one lasts 500 ms and
        // prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    List<DataSource> played() {
        List<DataSource> sources = new ArrayList<>();
        for (ShadowMediaPlayer player : plays) {
            // Players created without a source are left out, so each entry in the list is one
            // play.
            if (player.getDataSource() != null) {
                sources.add(player.getDataSource());
            }
        }
        return sources;
    }

    @Test
    public void openingABookOnlineShowsEachPageScaledWithItsPointsInPlace() {
        loggedIn();
        DianXActivity activity = openBook(bookIntent(1, true), 3);
        // The book has two pages.
        assertEquals(2, activity.viewPager.getAdapter().getCount());
        BookDianXPageDrawFragment page = activity.getCurrentFragment();
        int width = MainActivity.screenWidth;
        View image = page.getView().findViewById(R.id.book_page_image);
        assertEquals(width, image.getLayoutParams().width);
        // The page image is scaled to the screen width and keeps a 600 by 800 shape: a width of
        // 480 gives a height of 800 * 480 / 600 = 640.
        assertEquals(800 * width / 600, image.getLayoutParams().height);
        // the official points, in the server's order, placed in page-image pixels times the scale
        AreaView second = areas(page).get(1);
        assertEquals(12, second.getPid());
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) second.getLayoutParams();
        // Left and size are page pixels times the scale; the top also adds the image's own Y
        // offset.
        assertEquals((int) (300 * page.scaleX), place.leftMargin);
        assertEquals((int) (image.getY() + 400 * page.scaleY), place.topMargin);
        assertEquals((int) (200 * page.scaleX), place.width);
        assertEquals((int) (100 * page.scaleY), place.height);
    }

    @Test
    public void aSchoolsOwnPointsAreSortedInReadingOrder() {
        loggedIn();
        DianXActivity activity = openBook(bookIntent(1, false), 3);
        List<AreaView> areas = areas(activity.getCurrentFragment());
        // The school's points come back as 33, 32, 31 once they are sorted into reading order.
        assertEquals(33, areas.get(0).getPid());
        assertEquals(32, areas.get(1).getPid());
        assertEquals(31, areas.get(2).getPid());
        // not online, a point plays from the points' own urlBase
        playable("http://books.example/files/p/c33.mp3");
        areas.get(0).performClick();
        waitFor("playing", MediaPlayerUtils::isPlaying);
        assertEquals("http://books.example/files/p/c33.mp3", MediaPlayerUtils.currentSource);
    }

    @Test
    public void tappingAPointHighlightsItShowsItsTranslationAndPlaysIt() {
        loggedIn();
        DianXActivity activity = openBook(bookIntent(1, true), 3);
        // The online audio url is built from the point's id, as p12.mp3 goes with point 12 in the
        // repeat test.
        String url = DianXActivity.onlineBaseUrl + "p11.mp3";
        playable(url);
        BookDianXPageDrawFragment page = activity.getCurrentFragment();
        AreaView area = areas(page).get(0);
        area.performClick();
        waitFor("the popup", () -> page.tipWindow != null && page.tipWindow.isShowing());
        PopupWindow popup = page.tipWindow;
        assertEquals("你好，我是汤姆。", ((TextView) popup.getContentView().findViewById(R.id.pop_text)).getText().toString());
        // The tapped point is highlighted by switching its background to point_border_click.
        assertEquals(R.drawable.point_border_click, shadowOf(area.getBackground()).getCreatedFromResId());
        waitFor("playing", MediaPlayerUtils::isPlaying);
        assertEquals(url, MediaPlayerUtils.currentSource);
        // While a point plays, the play controls are shown.
        assertEquals(View.VISIBLE, activity.voicePlayText.getVisibility());

        // the play button pauses and resumes; the stop button stops and hides the controls
        activity.voicePlayText.performClick();
        assertFalse(MediaPlayerUtils.isPlaying());
        activity.voicePlayText.performClick();
        assertTrue(MediaPlayerUtils.isPlaying());
        activity.closeVoiceText.performClick();
        assertFalse(MediaPlayerUtils.isPlaying());
        assertEquals(View.GONE, activity.voicePlayText.getVisibility());
        assertEquals(View.GONE, activity.voiceProgress.getVisibility());
    }

    @Test
    public void withRepeatOnOneTapPlaysThePointThreeTimes() {
        loggedIn();
        DianXActivity activity = openBook(bookIntent(1, true), 3);
        String url = DianXActivity.onlineBaseUrl + "p12.mp3";
        playable(url);
        // Tapping the on label sets the static repeatMode to 1.
        tap(activity.onRepeatText);
        assertEquals(1, DianXActivity.repeatMode);
        AreaView area = areas(activity.getCurrentFragment()).get(1);
        area.performClick();
        // The point is still highlighted during the second play.
        waitFor("the second play", () -> played().size() >= 2);
        assertEquals(R.drawable.point_border_click, shadowOf(area.getBackground()).getCreatedFromResId());
        waitFor("three plays", () -> played().size() >= 3 && !MediaPlayerUtils.isPlaying());
        // One tap with repeat on gives three plays of the same source.
        assertEquals(Collections.nCopies(3, DataSource.toDataSource(url)), played());
        // Tapping the on label again sets repeatMode back to 0, and the off label then sets it to
        // 1.
        tap(activity.onRepeatText);
        assertEquals(0, DianXActivity.repeatMode);
        tap(activity.offRepeatText);
        assertEquals(1, DianXActivity.repeatMode);
    }

    @Test
    public void withTranslationOffATapPlaysWithoutAPopup() {
        loggedIn();
        DianXActivity activity = openBook(bookIntent(1, true), 3);
        playable(DianXActivity.onlineBaseUrl + "p11.mp3");
        // The on label turns translation off.
        tap(activity.onTranslateText);
        assertFalse(DianXActivity.translateOn);
        areas(activity.getCurrentFragment()).get(0).performClick();
        waitFor("playing", MediaPlayerUtils::isPlaying);
        // With translation off, the tap never creates the popup.
        assertNull(activity.getCurrentFragment().tipWindow);
        tap(activity.offTranslateText);
        assertTrue(DianXActivity.translateOn);
    }

    @Test
    public void thePageLeftOnStopOpensAgainAndTheMenuListsThePages() {
        loggedIn();
        // The controller is kept so that this reader can be paused and stopped below; the launcher
        // is still set up before the reader's setup.
        ActivityController<DianXActivity> first = Robolectric.buildActivity(DianXActivity.class, bookIntent(1, true));
        Robolectric.buildActivity(MainActivity.class).setup();
        DianXActivity activity = first.setup().visible().get();
        waitFor("pages", () -> activity.viewPager.getAdapter() != null);
        ListView menu = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(2, menu.getCount());
        tap(activity.findViewById(R.id.open_menu));
        // open_menu shows the panel two levels above the list.
        assertEquals(View.VISIBLE, ((View) menu.getParent().getParent()).getVisibility());
        // Choosing the second entry turns the pager to page index 1.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        assertEquals(1, activity.viewPager.getCurrentItem());
        // Pausing and stopping this reader is what keeps page 1 for the next time the book opens.
        first.pause().stop();

        // A new reader for the same book opens on the kept page, index 1.
        DianXActivity again = Robolectric.buildActivity(DianXActivity.class, bookIntent(1, true)).setup().get();
        waitFor("pages", () -> again.viewPager.getAdapter() != null);
        assertEquals(1, again.viewPager.getCurrentItem());
    }

    @Test
    public void anUnknownBookShowsNoPages() {
        DianXActivity activity = Robolectric.buildActivity(DianXActivity.class, bookIntent(99, true)).setup().get();
        waitFor("the answer", () -> server.requests.contains("/appBook/v2/loadSchoolBookAppStruct"));
        settle();
        // For book 99 there is neither a pager adapter nor a book.
        assertNull(activity.viewPager.getAdapter());
        assertNull(activity.book);
    }

    @Test
    public void anAnswerThatDoesNotDecryptLeavesTheBookUnopened() throws Exception {
        // Port 0 lets the system choose a free port.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger answers = new AtomicInteger();
        plain.createContext("/", exchange -> {
            answers.incrementAndGet();
            // Every answer is plain JSON, not the encrypted body the reader expects.
            byte[] body = "{\"errorCode\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        // The http.proxyPort system property points at this server's port; the answers counter
        // shows that the reader's request reached it.
        System.setProperty("http.proxyPort", String.valueOf(plain.getAddress().getPort()));
        try {
            DianXActivity activity = Robolectric.buildActivity(DianXActivity.class, bookIntent(1, true)).setup().get();
            waitFor("the answer", () -> answers.get() > 0);
            settle();
            assertNull(activity.viewPager.getAdapter());
            assertNull(activity.book);
        } finally {
            // The server is stopped in finally so that its port is freed even when an assertion
            // fails.
            plain.stop(0);
        }
    }
}
