/*
 * Plays one source at a time through a single static MediaPlayer shared by the whole app, and
 * reports progress and state to the most recent listener. play replaces the current player,
 * prepares the new one asynchronously and starts it when ready. It then restarts a ProgressTask on
 * a shared Timer that polls every 500 ms. The synchronized methods and ProgressTask share the
 * class monitor, but getProgressPercent, pauseSilently and the isPlaying checks read the player
 * without it.
 */
package com.renvevik.android.utils;

import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerUtils {
    private static final String tag = "MediaPlayerUtils";
    /**
     * This becomes true only in resume and false only in stop; play leaves it unchanged.
     */
    public static boolean started = false;
    private static MediaPlayer player;
    private static Timer progressTimer = new Timer();
    private static TimerTask progressTask;

    public static String currentSource;

    /**
     * This value is passed to every onStateChanged call except the one in stop, which always sends
     * false.
     */
    private static boolean callbackFlag;
    private static PlaybackListener listener;

    public static synchronized void play(String filePath, PlaybackListener listener, boolean state) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        MediaPlayerUtils.callbackFlag = state;
        MediaPlayerUtils.listener = listener;

        if (player == null) {
            player = new MediaPlayer();
        }

        // The previous player is always released and replaced, even the one just created above. If
        // stop or release throws, the listener hears the current flag and a fresh player is still
        // created.
        try {
            player.stop();
            player.release();
            player = new MediaPlayer();
        } catch (Exception e) {
            if (MediaPlayerUtils.listener != null) {
                MediaPlayerUtils.listener.onStateChanged(callbackFlag);
            }
            player = new MediaPlayer();
        }

        try {
            player.setDataSource(filePath);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });

            currentSource = filePath;

            // This returns at once, and the prepared listener above starts playback later. If
            // setDataSource fails, this step is skipped and only the listener is notified.
            player.prepareAsync();
        } catch (Exception e) {
            if (MediaPlayerUtils.listener != null) {
                MediaPlayerUtils.listener.onStateChanged(callbackFlag);
            }
            e.printStackTrace();
        }



        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                    // The identity check stops a completion from an already replaced player from
                    // clearing the field that now holds a newer player.
                    if (player == mediaPlayer) {
                        player = null;
                    }

                    if (MediaPlayerUtils.listener != null) {
                        MediaPlayerUtils.listener.onStateChanged(callbackFlag);
                    }
                }
            });
        }

        MediaPlayerUtils.listener = listener;
        // Cancelling the previous task keeps one poller per play; the shared Timer itself is never
        // cancelled, so it accepts a new task on every call.
        if (progressTask != null) {
            progressTask.cancel();
        }
        progressTask = new ProgressTask();
        progressTimer.schedule(progressTask, 0, 500);
    }

    public static int getProgressPercent() {
        double progress = 0;
        try {
            if (player != null && player.isPlaying()) {
                long duration = player.getDuration();
                long position = player.getCurrentPosition();
                // For example, position 30000 ms of 120000 ms gives 0.25, which returns 25. A
                // duration of 0 gives Infinity, or NaN at position 0, which the int cast turns
                // into Integer.MAX_VALUE or 0.
                progress = 1.0 * position / duration;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (int) (progress * 100);
    }

    public static synchronized void stop() {
        started = false;

        if (listener != null) {
            listener.onStateChanged(false);
        }
        try {
            if (player != null) {
                player.stop();
                if (player != null) {
                    player.release();
                }

                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static synchronized void pause() {
        // The listener is notified before pausing, even when nothing is playing; pauseSilently
        // pauses without this callback.
        if (listener != null) {
            listener.onStateChanged(callbackFlag);
        }

        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public static void pauseSilently(){
        try {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void resume() {
        try {
            if (player != null) {
                player.start();
                started = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static boolean isPlaying() {
        boolean result = false;
        try {
            if (player != null) {
                result = player.isPlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static void validateSource(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        File file = new File(filePath);

        String url = "http";
        if (filePath.startsWith(url) || file.exists()) {

        } else {
        }
    }

    public static boolean isPlayingNow() {
        boolean result = false;
        try {
            if (player != null) {
                result = player.isPlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    static class ProgressTask extends TimerTask {
        @Override
        public void run() {
            synchronized (MediaPlayerUtils.class) {
                if (player != null) {
                    boolean playing = false;
                    try {
                        playing = player.isPlaying();
                    } catch (IllegalStateException e) {
                        // When isPlaying throws, the player is swapped for an idle one, playing
                        // stays false, and nothing is reported on this tick.
                        player.release();
                        player = new MediaPlayer();
                    }

                    if (playing) {
                       // This runs on the Timer's background thread, so onProgress is not called
                       // on the UI thread.
                       if (null != MediaPlayerUtils.listener) {
                           int progress = getProgressPercent();
                           MediaPlayerUtils.listener.onProgress(progress);
                       }
                    }
                }
            }
        }
    }

    public interface PlaybackListener {
        void onProgress(int percent);
        void onStateChanged(boolean state);
    }
}
