package com.renvevik.android.data;

import com.renvevik.android.widget.MultiView;

import java.io.File;

import org.xutils.common.Callback;

/**
 * Takes xUtils' download callbacks for one task, keeps the task's state and progress current in
 * the database, and hands each event on to the view's own handler.
 */
public abstract class DownloadCallback implements Callback.ProgressCallback<File> {
    public DownloadTask task;
    /** The request this callback follows: once it is stopped, its late progress changes nothing. */
    Callback.Cancelable request;

    public DownloadCallback(MultiView view, DownloadTask task) {
        this.task = task;
    }

    public abstract void onStarted();

    public abstract void onPaused();

    public abstract void onLoading(long total, long current);

    public abstract void onSuccess2(File result);

    public abstract void onError2(Throwable ex, boolean isOnCallback);

    public abstract void onCancelled2(CancelledException cex);

    @Override
    public void onWaiting() {
        task.setState(DownloadState.WAITING);
    }

    @Override
    public void onLoading(long total, long current, boolean isDownloading) {
        if (isDownloading && !request.isCancelled()) {
            task.setState(DownloadState.STARTED);
            task.setProgress(total > 0 ? (int) (current * 100 / total) : 0);
            DownloadManager.getInstance().save(task);
            onLoading(total, current);
        }
    }

    @Override
    public void onSuccess(File result) {
        task.setProgress(100);
        DownloadManager.getInstance().finished(this, DownloadState.FINISHED);
        onSuccess2(result);
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        DownloadManager.getInstance().finished(this, DownloadState.ERROR);
        onError2(ex, isOnCallback);
    }

    @Override
    public void onCancelled(CancelledException cex) {
        DownloadManager.getInstance().finished(this, DownloadState.STOPPED);
        onPaused();
        onCancelled2(cex);
    }

    @Override
    public void onFinished() {
    }
}
