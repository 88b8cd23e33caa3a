/*
 * Tests the items a reader can pin to a book page: text, link, video, audio, image and document.
 * Each test grants storage, camera and microphone permissions, logs in, and opens the book through
 * ReaderTest. It then adds items through the arc menu and its dialogs, or directly through the
 * page fragment. Two things are checked: the MultiView children of the page's root_view and the
 * rows MultiItemStore returns. Results fed back through the shadow activity become items in the
 * order they arrive, and taps and long presses on the views open, move or delete them.
 */
package com.renvevik.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.VideoView;
import android.webkit.WebView;

import com.renvevik.android.activity.DianXActivity;
import com.renvevik.android.activity.FloatActivity;
import com.renvevik.android.activity.ImagePreviewActivity;
import com.renvevik.android.activity.MainActivity;
import com.renvevik.android.activity.TakePhoto;
import com.renvevik.android.activity.WebActivity;
import com.renvevik.android.data.MultiItemStore;
import com.renvevik.android.entry.MultiItem;
import com.renvevik.android.fragment.BookDianXPageDrawFragment;
import com.renvevik.android.utils.MediaPlayerUtils;
import com.renvevik.android.widget.ArcMenu;
import com.renvevik.android.widget.MultiView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemsTest extends AppTestCase {

    @Before
    public void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        loggedIn();
    }

    /**
     * Only MultiView children that carry an item are collected; other children of root_view are
     * skipped. The tests rely on this hierarchy order matching the order in which items were
     * added.
     */
    static List<MultiView> items(DianXActivity activity) {
        List<MultiView> items = new ArrayList<>();
        ViewGroup root = (ViewGroup) activity.getCurrentFragment().getView().findViewById(R.id.root_view);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof MultiView && ((MultiView) root.getChildAt(i)).getItem() != null) {
                items.add((MultiView) root.getChildAt(i));
            }
        }
        return items;
    }

    static List<MultiItem> stored() {
        List<MultiItem> items = MultiItemStore.getInstance().findItems(1, 0);
        // The store may return null when nothing is kept. That becomes an empty list here so that
        // tests can call isEmpty and size.
        return items == null ? new ArrayList<MultiItem>() : items;
    }

    static DianXActivity openBook() {
        // Each call builds a fresh activity from the same arguments. This is how the first test
        // checks that stored items are rebuilt when the book is opened again.
        return ReaderTest.openBook(ReaderTest.bookIntent(1, true), 3);
    }

    /** Chooses a kind in the arc menu, as the reader does. */
    static void choose(DianXActivity activity, int kind) {
        // The arc menu's last child is the toggle that opens it. The child at index kind is then
        // tapped, so each TYPE_ constant is also that kind's position in the menu.
        ArcMenu menu = activity.multiMenu;
        tap(menu.getChildAt(menu.getChildCount() - 1));
        tap(menu.getChildAt(kind));
    }

    /**
     * Fills edit_txt in the latest dialog and clicks txt_confirm directly rather than through tap,
     * so the main looper is not idled afterwards.
     */
    static void typeInDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_txt)).setText(text);
        dialog.findViewById(R.id.txt_confirm).performClick();
    }

    static ShadowActivity.IntentForResult chooseInDialog(DianXActivity activity, int button) {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void textAndLinkItemsAreAddedAtTheCentreKeptAndRebuiltWhenTheBookOpensAgain() {
        DianXActivity activity = openBook();
        choose(activity, BookDianXPageDrawFragment.TYPE_TEXT);
        // Text made only of spaces is refused, and nothing is stored.
        typeInDialog("   ");
        assertTrue(stored().isEmpty());
        choose(activity, BookDianXPageDrawFragment.TYPE_TEXT);
        typeInDialog("记得背单词");
        choose(activity, BookDianXPageDrawFragment.TYPE_LINK);
        typeInDialog("www.example.org/words");
        choose(activity, BookDianXPageDrawFragment.TYPE_LINK);
        typeInDialog("https://www.example.org/safe");

        List<MultiItem> stored = stored();
        assertEquals(3, stored.size());
        assertEquals("https://www.example.org/safe", stored.get(2).getContent());
        assertEquals("记得背单词", stored.get(0).getContent());
        assertEquals("http://www.example.org/words", stored.get(1).getContent());
        assertEquals(BookDianXPageDrawFragment.TYPE_LINK, stored.get(1).getType());
        MultiView text = items(activity).get(0);
        // A new item is centred on the screen: x = screenWidth / 2 - width / 2. For example, on a
        // 480-wide screen a 200-wide view gets x = 240 - 100 = 140.
        assertEquals(MainActivity.screenWidth / 2 - text.getLayoutParams().width / 2, stored.get(0).getX());
        assertEquals(MainActivity.screenHeight / 2 - text.getLayoutParams().height / 2, stored.get(0).getY());

        DianXActivity again = openBook();
        List<MultiView> rebuilt = items(again);
        assertEquals(3, rebuilt.size());
        assertEquals("http://www.example.org/words", rebuilt.get(1).getItem().getContent());
    }

    @Test
    public void eachKindIsAskedForInItsWayAndItsResultBecomesAnItem() throws Exception {
        DianXActivity activity = openBook();
        choose(activity, BookDianXPageDrawFragment.TYPE_VIDEO);
        ShadowActivity.IntentForResult record = chooseInDialog(activity, R.id.btn_start_video);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.intent.getAction());
        assertEquals(BookDianXPageDrawFragment.ACTION_CAMERA, record.requestCode);
        choose(activity, BookDianXPageDrawFragment.TYPE_VIDEO);
        ShadowActivity.IntentForResult video = chooseInDialog(activity, R.id.btn_local_video);
        assertEquals("video/*", video.intent.getType());
        choose(activity, BookDianXPageDrawFragment.TYPE_AUDIO);
        ShadowActivity.IntentForResult audio = chooseInDialog(activity, R.id.btn_local_video);
        assertEquals("audio/*", audio.intent.getType());
        choose(activity, BookDianXPageDrawFragment.TYPE_IMAGE);
        ShadowActivity.IntentForResult photo = chooseInDialog(activity, R.id.btn_start_video);
        assertEquals(TakePhoto.class.getName(), photo.intent.getComponent().getClassName());
        // TakePhoto asks for an image capture into its photoFile. The test writes 16 bytes there
        // before returning the result, and TakePhoto then answers RESULT_OK with the file's path
        // in result_path and its file Uri as data.
        TakePhoto camera = Robolectric.buildActivity(TakePhoto.class, photo.intent).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        File shot = (File) getField(camera, "photoFile");
        java.nio.file.Files.write(shot.toPath(), new byte[16]);
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals(shot.getAbsolutePath(), shadowOf(camera).getResultIntent().getStringExtra("result_path"));
        assertEquals(Uri.fromFile(shot), shadowOf(camera).getResultIntent().getData());
        choose(activity, BookDianXPageDrawFragment.TYPE_IMAGE);
        ShadowActivity.IntentForResult image = chooseInDialog(activity, R.id.btn_local_video);
        assertEquals(Intent.ACTION_PICK, image.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image.intent.getData());
        choose(activity, BookDianXPageDrawFragment.TYPE_DOCUMENT);
        ShadowActivity.IntentForResult document = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, document.intent.getAction());

        // Each result is returned with resultCode -1, which is RESULT_OK. As the stored list below
        // shows, the photo item takes its content from result_path rather than from the Uri.
        shadowOf(activity).receiveResult(record.intent, -1, new Intent().setData(Uri.parse("file:///sdcard/a.mp4")));
        shadowOf(activity).receiveResult(video.intent, -1, new Intent().setData(Uri.parse("file:///sdcard/b.mp4")));
        shadowOf(activity).receiveResult(audio.intent, -1, new Intent().setData(Uri.parse("file:///sdcard/c.mp3")));
        shadowOf(activity).receiveResult(photo.intent, -1, new Intent().setData(Uri.parse("file:///sdcard/d.jpg"))
                .putExtra("result_path", "/sdcard/d.jpg"));
        shadowOf(activity).receiveResult(image.intent, -1, new Intent().setData(Uri.parse("file:///sdcard/e.jpg")));
        shadowOf(activity).receiveResult(document.intent, -1, new Intent().setData(Uri.parse("file:///sdcard/f.pdf")));

        // the captured video and photo go into the device's media store
        assertEquals(2, DeviceMedia.inserted.size());

        // the microphone: the item appears when the recording stops
        choose(activity, BookDianXPageDrawFragment.TYPE_AUDIO);
        // The microphone button opens a second dialog whose custom view's first child is the
        // record button. The first click starts recording and stores nothing, so the count stays
        // at six. The second click stops recording and adds the item.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_start_video).performClick();
        Button recorder = (Button) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0);
        recorder.performClick();
        assertEquals(6, stored().size());
        recorder.performClick();

        List<MultiItem> stored = stored();
        // Types follow the order in which results arrived: video 1, audio 2, image 3, document 5.
        // The recording's file name is not fixed, so only its .mp3 ending is checked.
        int[] types = {1, 1, 2, 3, 3, 5, 2};
        String[] contents = {"file:///sdcard/a.mp4", "file:///sdcard/b.mp4", "file:///sdcard/c.mp3", "/sdcard/d.jpg",
                "file:///sdcard/e.jpg", "file:///sdcard/f.pdf", null};
        assertEquals(types.length, stored.size());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], stored.get(i).getType());
            if (contents[i] != null) {
                assertEquals(contents[i], stored.get(i).getContent());
            }
        }
        assertTrue(stored.get(6).getContent().endsWith(".mp3"));
    }

    static MultiItem add(DianXActivity activity, int type, String content) {
        // Builds an item with zeros in its other fields and puts it straight onto the current
        // page's fragment, skipping the menu and dialogs.
        MultiItem item = new MultiItem(1, 0, 0, 0, 0, type, content);
        activity.getCurrentFragment().addItemView(item);
        return item;
    }

    /**
     * Matches views by item id. It returns null once the view is gone, which is how a deletion is
     * confirmed.
     */
    static MultiView itemView(DianXActivity activity, MultiItem item) {
        for (MultiView view : items(activity)) {
            if (view.getItem().getId() == item.getId()) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void aTapOpensEachKindInItsWay() {
        DianXActivity activity = openBook();
        add(activity, BookDianXPageDrawFragment.TYPE_TEXT, "记得背单词");
        add(activity, BookDianXPageDrawFragment.TYPE_VIDEO, "file:///sdcard/a.mp4");
        add(activity, BookDianXPageDrawFragment.TYPE_AUDIO, "/sdcard/c.mp3");
        add(activity, BookDianXPageDrawFragment.TYPE_IMAGE, "/sdcard/d.jpg");
        add(activity, BookDianXPageDrawFragment.TYPE_LINK, "http://www.example.org/words");
        add(activity, BookDianXPageDrawFragment.TYPE_DOCUMENT, "file:///sdcard/f.pdf");
        ViewGroup root = (ViewGroup) activity.getCurrentFragment().getView().findViewById(R.id.root_view);

        // Tapping a text item shows a txt_content button with the item's text. A touch down
        // anywhere on root_view, here at (5, 5), removes that button again.
        items(activity).get(0).performClick();
        Button text = (Button) root.findViewById(R.id.txt_content);
        assertEquals("记得背单词", text.getText().toString());
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertNull(root.findViewById(R.id.txt_content));

        // A video item opens FloatActivity with extra_url. The player plays that URI over the
        // saved page screenshot as background, and btn_close finishes it.
        items(activity).get(1).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(FloatActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("file:///sdcard/a.mp4", video.getStringExtra("extra_url"));
        FloatActivity player = Robolectric.buildActivity(FloatActivity.class, video).setup().get();
        assertEquals("file:///sdcard/a.mp4", shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
        assertEquals(BookDianXPageDrawFragment.sPageScreenshot, ((BitmapDrawable) player.findViewById(R.id.float_root).getBackground()).getBitmap());
        tap(player.findViewById(R.id.btn_close));
        assertTrue(player.isFinishing());

        // The audio path must be registered as playable before the tap; the item then plays
        // through MediaPlayerUtils.
        ReaderTest.playable("/sdcard/c.mp3");
        items(activity).get(2).performClick();
        waitFor("playing", MediaPlayerUtils::isPlaying);
        assertEquals("/sdcard/c.mp3", MediaPlayerUtils.currentSource);

        items(activity).get(3).performClick();
        assertEquals(ImagePreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        items(activity).get(4).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.example.org/words", web.getStringExtra("extra_url"));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        assertEquals("http://www.example.org/words", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        // A .pdf document opens through ACTION_VIEW with the application/pdf type.
        items(activity).get(5).performClick();
        Intent document = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, document.getAction());
        assertEquals("application/pdf", document.getType());
    }

    @Test
    public void aLongPressDragsAnItemToAPlaceThatIsKeptOrOntoDeleteWhichRemovesIt() {
        DianXActivity activity = openBook();
        MultiItem kept = add(activity, BookDianXPageDrawFragment.TYPE_TEXT, "移到这里");
        MultiItem dropped = add(activity, BookDianXPageDrawFragment.TYPE_TEXT, "删掉");

        // The item is dropped at (100, 150). The stored x is 100 minus half the view's width, and
        // y also subtracts savedPageIndex. For example, a 60 by 40 view with savedPageIndex 0
        // gives x 70 and y 130.
        drag(itemView(activity, kept), 100, 150);
        MultiItem moved = stored().get(0);
        assertEquals(100 - itemView(activity, kept).getWidth() / 2, moved.getX());
        assertEquals(150 - DianXActivity.savedPageIndex - itemView(activity, kept).getHeight() / 2, moved.getY());

        // A long press followed by a move shows the delete button. Releasing over its centre hides
        // the button again and removes the item from both the store and the page.
        View delete = activity.deleteButton;
        MultiView view = itemView(activity, dropped);
        view.performLongClick();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0));
        assertEquals(View.VISIBLE, delete.getVisibility());
        int x = (int) (delete.getX() + delete.getWidth() / 2);
        int y = (int) (delete.getY() + delete.getHeight() / 2);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals(1, stored().size());
        assertNull(itemView(activity, dropped));
    }

    /**
     * The long press comes first so that the move counts as a drag. No down event is sent, and the
     * release uses the same point as the move.
     */
    static void drag(View view, int x, int y) {
        view.performLongClick();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Looks only at fields declared on the owner's own runtime class. Any reflection failure
     * becomes an AssertionError, so the test fails at that point.
     */
    static Object getField(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
