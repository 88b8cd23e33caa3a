/*
 * Drives one MediaPlayer per instance and mirrors its playback on a SeekBar. The constructor
 * registers the instance as the player's prepared, completion and buffering listener and starts a
 * Timer. Every 500 ms the Timer posts messages to progressHandler, which updates the SeekBar and
 * the PlayerListener on the handler's thread. load prepares a source asynchronously, onPrepared
 * starts it and reports its duration, and stop ends both the Timer and the player permanently.
 */
package com.renvevik.android.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerController implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {
    private static final String tag = "Player";

    private static final int progressMessage = 1;
    private static final int timeChangeMessage = 2;

    private SeekBar seekBar;

    public MediaPlayer mediaPlayer;
    private PlayerListener listener;
    private Timer progressTimer = new Timer();

    public interface PlayerListener {
        void onReceivedDuration(int duration);
        void onCompletion();
        void onTimeChange(int seconds);
    }

    /**
     * This runs on the Timer thread and only posts messages. It locks the instance, the same
     * monitor stop uses, so it cannot interleave with a release. If isPlaying throws, it installs
     * a freshly configured player and skips this tick.
     */
    TimerTask progressTask = new TimerTask() {
        @Override
        public void run() {
            synchronized (PlayerController.this) {
                if (mediaPlayer != null) {
                    boolean playing = false;
                    try {
                        playing = mediaPlayer.isPlaying();
                    } catch (IllegalStateException exception) {
                        mediaPlayer.release();
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setOnBufferingUpdateListener(PlayerController.this);
                        mediaPlayer.setOnPreparedListener(PlayerController.this);
                        mediaPlayer.setOnCompletionListener(PlayerController.this);
                    }

                    // A pressed SeekBar means the user is dragging it, so progress updates wait
                    // until release instead of moving the thumb under the finger.
                    if (playing && !seekBar.isPressed()) {
                        progressHandler.sendEmptyMessage(progressMessage);
                    }

                    if (PlayerController.this.listener != null && playing) {
                        progressHandler.sendEmptyMessage(timeChangeMessage);
                    }
                }
            }
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so a
     * PlayerController must be created on a thread with a Looper, or construction throws.
     */
    Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (mediaPlayer != null) {
                int current = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();

                switch (msg.what) {
                    case progressMessage:
                        if (duration > 0) {
                            // The long multiply keeps current times max from overflowing int. For
                            // example, 45000 ms of 180000 ms with max 100 gives 25.
                            long pos = ((long) current * seekBar.getMax()) / duration;
                            seekBar.setProgress((int) pos);
                        }
                        break;

                    case timeChangeMessage:
                      // This passes getCurrentPosition unchanged, which is in milliseconds,
                      // although the interface parameter is named seconds.
                      PlayerController.this.listener.onTimeChange(mediaPlayer.getCurrentPosition());
                        break;
                }
            }
        }
    };

    public void setOnTimeChangeListener(PlayerListener listener) {
        this.listener = listener;
    }

    public PlayerController(SeekBar seekbar, PlayerListener listener) {
        this.listener = listener;
        this.seekBar = seekbar;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } catch (Exception e) {
            Log.e("mediaPlayer", "error", e);
        }

        progressTimer.schedule(progressTask, 0, 500);
    }


    public void load(String filePath) {
        try {
            // reset returns the player to the idle state so a new source can be set after earlier
            // playback. After stop the field is null, and the last catch absorbs the
            // NullPointerException.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void start() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setLooping(boolean looping) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setLooping(looping);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void stop() {
        // Timer.cancel cannot be undone, so after stop this controller never polls again and a new
        // instance is needed for further playback.
        progressTimer.cancel();
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }

                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        try {
            mediaPlayer.start();
            // Starts the player that finished preparing, then reports the field player's duration
            // in milliseconds if stop has not cleared it.
            if (listener != null && this.mediaPlayer != null) {
                listener.onReceivedDuration(this.mediaPlayer.getDuration());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // This only forwards the event; the player is kept, so start can replay the same source.
        // MediaPlayer does not call this while looping is on.
        if (listener != null) {
            listener.onCompletion();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int bufferingProgress) {
        if (seekBar != null) {
            // MediaPlayer reports buffering as 0 to 100, so this lines up with the main progress
            // only when the SeekBar max is 100.
            seekBar.setSecondaryProgress(bufferingProgress);
        }
    }
}
