/*
 * Tests the utility classes under Robolectric: the static audio player MediaPlayerUtils, the
 * seek-bar-driven PlayerController, ImageSelectorHelper's file, text-file and media-store helpers,
 * and BookCipher's two keys. Before each player test, ReaderTest.playable registers the source,
 * and the tests show the clip lasting 500 ms. The shadow players move forward only while the main
 * looper is idled, so advance sets how much playback time passes. Timer threads are counted by
 * name to check that a controller ends its timer when stopped.
 */
package com.renvevik.android;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.SeekBar;

import com.renvevik.android.utils.BookCipher;
import com.renvevik.android.utils.ImageSelectorHelper;
import com.renvevik.android.utils.MediaPlayerUtils;
import com.renvevik.android.utils.PlayerController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpersTest extends AppTestCase {
    static final String SOURCE = "http://books.example/files/p/p11.mp3";

    /**
     * Idles the main looper for the given virtual time, which is what moves the shadow players'
     * position forward.
     */
    static void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Counts live threads whose names start with "Timer-", the name java.util.Timer gives its
     * thread by default. When the count returns to an earlier value, that timer has ended.
     */
    static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void mediaPlayerUtilsPlaysPausesResumesStopsAndTellsItsListener() {
        ReaderTest.playable(SOURCE);
        final List<String> heard = new ArrayList<>();
        MediaPlayerUtils.PlaybackListener listener = new MediaPlayerUtils.PlaybackListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onStateChanged(boolean state) {
                heard.add("state " + state);
            }
        };
        // Cleared first so the next assertion proves that an empty source is ignored rather than
        // stored.
        MediaPlayerUtils.currentSource = null;
        MediaPlayerUtils.play("", listener, true);
        assertNull(MediaPlayerUtils.currentSource);

        MediaPlayerUtils.play(SOURCE, listener, true);
        // 125 ms into the 500 ms clip is 125 / 500 = 25 percent, which is what getProgressPercent
        // must return.
        advance(125);
        assertTrue(MediaPlayerUtils.isPlaying());
        assertEquals(SOURCE, MediaPlayerUtils.currentSource);
        assertEquals(25, MediaPlayerUtils.getProgressPercent());
        MediaPlayerUtils.pause();
        assertFalse(MediaPlayerUtils.isPlayingNow());
        MediaPlayerUtils.resume();
        assertTrue(MediaPlayerUtils.isPlayingNow());
        // Another 500 ms passes the clip's end, so it is no longer playing. By the time stop
        // returns, the listener must have heard exactly three state changes: true, true, false.
        advance(500);
        assertFalse(MediaPlayerUtils.isPlaying());
        MediaPlayerUtils.stop();
        assertEquals(java.util.Arrays.asList("state true", "state true", "state false"), heard);
    }

    @Test
    public void mediaPlayerUtilsTellsTheProgressTwiceASecondHoweverOftenItPlays() throws Exception {
        ReaderTest.playable(SOURCE);
        final AtomicInteger ticks = new AtomicInteger();
        MediaPlayerUtils.PlaybackListener listener = new MediaPlayerUtils.PlaybackListener() {
            @Override
            public void onProgress(int percent) {
                ticks.incrementAndGet();
            }

            @Override
            public void onStateChanged(boolean state) {
            }
        };
        // Starting the same source four times must not stack four progress timers. At most three
        // ticks may arrive in the following second, about what one twice-a-second timer gives.
        for (int i = 0; i < 4; i++) {
            MediaPlayerUtils.play(SOURCE, listener, true);
        }
        advance(100);
        // The count restarts after one looper pass. The looper is not run during the sleep, so any
        // tick counted in that second comes from a background thread; this is why the test uses
        // Thread.sleep rather than advance.
        ticks.set(0);
        Thread.sleep(1000);
        assertTrue(ticks.get() + " progress ticks in a second", ticks.get() <= 3);
        MediaPlayerUtils.stop();
    }

    @Test
    public void playerControllerLoadsPlaysLoopsAndMovesTheSeekBar() {
        ReaderTest.playable(SOURCE);
        final List<String> heard = new ArrayList<>();
        SeekBar seekBar = new SeekBar(app);
        seekBar.setMax(100);
        // Taken before the controller exists, so the last wait checks that stop ends any timer
        // thread the controller started.
        long timers = timerThreads();
        PlayerController controller = new PlayerController(seekBar, new PlayerController.PlayerListener() {
            @Override
            public void onReceivedDuration(int duration) {
                heard.add("duration " + duration);
            }

            @Override
            public void onCompletion() {
                heard.add("completion");
            }

            @Override
            public void onTimeChange(int seconds) {
                heard.add("time");
            }
        });
        controller.load(SOURCE);
        // One millisecond of looper time is enough for load to report the 500 ms duration as the
        // first event.
        advance(1);
        assertEquals("duration 500", heard.get(0));
        // The controller is paused, 250 ms pass, and then it is started. The seek bar can only
        // move through real timer ticks, which waitFor keeps polling for.
        controller.pause();
        advance(250);
        controller.start();
        waitFor("the seek bar", () -> seekBar.getProgress() > 0);
        assertTrue(heard.contains("time"));
        controller.setLooping(true);
        assertTrue(controller.mediaPlayer.isLooping());
        // Looping is switched off again so the clip can reach its end and report completion.
        controller.setLooping(false);
        waitFor("the end", () -> heard.contains("completion"));
        controller.stop();
        // After stop, the controller has released and dropped its player, leaving the field null.
        assertNull(controller.mediaPlayer);
        waitFor("the controller's timer to end", () -> timerThreads() == timers);
    }

    @Test
    public void imageSelectorHelperMakesFilesFindsTextAndRecordsVideos() throws Exception {
        // dailyDirPath appends the current day, in yyyy-MM-dd form, and a trailing slash to the
        // prefix it is given.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals("questions/" + day + "/", ImageSelectorHelper.dailyDirPath("questions/"));
        // without a card the files go into the cache folder
        assertEquals(app.getCacheDir() + "/ImageSelector/CameraImage", ImageSelectorHelper.createCameraImageFile(app).getParent());
        // Once storage is mounted, the files go under the external storage root in CameraImage and
        // CropImage folders. The camera file's folder is created, and its name ends in .JPEG.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File camera = ImageSelectorHelper.createCameraImageFile(app);
        File crop = ImageSelectorHelper.createCropImageFile(app);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(root + "/ImageSelector/CameraImage", camera.getParent());
        assertEquals(root + "/ImageSelector/CropImage", crop.getParent());
        assertTrue(camera.getParentFile().isDirectory() && camera.getName().endsWith(".JPEG"));

        File dir = new File(app.getFilesDir(), "lesson");
        dir.mkdirs();
        Files.write(new File(dir, "words.txt").toPath(), "apple".getBytes());
        // findTxtFile returns the path of a .txt file in the folder. It returns "" for an empty
        // path or for a folder that does not exist.
        assertEquals(dir.getPath() + "/words.txt", ImageSelectorHelper.findTxtFile(dir.getPath()));
        assertEquals("", ImageSelectorHelper.findTxtFile(""));
        assertEquals("", ImageSelectorHelper.findTxtFile(new File(app.getFilesDir(), "missing").getPath()));

        File video = new File(app.getFilesDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[1234]);
        // The 1234-byte file must reach DeviceMedia with its file name as title, its absolute path
        // as data and its length as size.
        ImageSelectorHelper.insertVideo(app, Uri.fromFile(video));
        ContentValues values = DeviceMedia.inserted.get(0);
        assertEquals("clip.mp4", values.getAsString(MediaStore.Video.VideoColumns.TITLE));
        assertEquals(video.getAbsolutePath(), values.getAsString(MediaStore.Video.VideoColumns.DATA));
        assertEquals(1234L, (long) values.getAsLong(MediaStore.Video.VideoColumns.SIZE));
    }

    @Test
    public void bookCipherUndoesItsOwnEncryptionAndTheBuildKeysCipher() throws Exception {
        String text = "{\"BOOK_NAME\":\"英语 三年级上册\"}";
        // encrypt and decryptWithFallbackKey must be inverses of each other.
        assertEquals(text, BookCipher.decryptWithFallbackKey(BookCipher.encrypt(text)));

        // The text is sealed here with DESede in ECB mode with PKCS5 padding, keyed by the
        // upper-cased build key's UTF-8 bytes, then Base64 encoded. decryptWithBuildKey must
        // accept exactly this format.
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede")
                .generateSecret(new DESedeKeySpec(BookCipher.buildKey().toUpperCase().getBytes(StandardCharsets.UTF_8))));
        String sealed = Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        assertEquals(text, BookCipher.decryptWithBuildKey(sealed));
    }
}
