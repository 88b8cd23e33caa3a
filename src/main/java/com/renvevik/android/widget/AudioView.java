/*
 * Shows a dialog with one button that toggles a MediaRecorder writing AAC into an MPEG-4 file, and
 * treats a non-null recorder as recording. The second tap stops with notice and dismisses; any
 * other dismissal stops without notice, and both go through stop, which does nothing once the
 * recorder is gone.
 */
package com.renvevik.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.renvevik.android.R;

/**
 * A dialog that records the microphone into path; the listener hears when the recording stops.
 */
public class AudioView {
    private static final String TAG = "AudioView";
    private final Context context;
    private final String path;
    private MediaRecorder recorder;
    private OnAudioFinishListener listener;

    public AudioView(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public void setOnAudioFinishListener(OnAudioFinishListener listener) {
        this.listener = listener;
    }

    public void audioDialog() {
        final Button recordButton = new Button(context);
        recordButton.setText(R.string.record_start);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(recordButton)
                .setNegativeButton(android.R.string.cancel, null).create();
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder == null) {
                    start();
                    recordButton.setText(R.string.record_stop);
                } else {
                    // Stopping first leaves recorder null, so the stop(false) run by the dismiss
                    // listener returns at once and the listener hears onFinish only once.
                    stop(true);
                    dialog.dismiss();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The cancel button and other dismissals end here; recording stops but the
                // listener is not told.
                stop(false);
            }
        });
        dialog.show();
    }

    private void start() {
        // MediaRecorder needs this order: source, output format, encoder and output file, then
        // prepare and start.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(path);
        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "record", e);
            // A failed prepare or start releases the recorder and leaves it null, so a later tap
            // tries start again.
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Ends a recording; a finished one (not a cancelled dialog) is handed to the listener.
     */
    private void stop(boolean finished) {
        if (recorder == null) {
            return;
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        if (finished && listener != null) {
            listener.onFinish();
        }
    }

    public interface OnAudioFinishListener {
        void onFinish();
    }
}
