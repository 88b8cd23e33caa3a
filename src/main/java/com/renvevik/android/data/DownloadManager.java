/*
 * Keeps one in-memory list of download tasks, filled from the database when the single instance is
 * made, and a map from task key to the running xUtils request. startDownload finds or creates the
 * task by key, then resumeDownload starts a GET that saves to the task's path and records the
 * request. stopDownload cancels and forgets that request. When a request ends, its
 * DownloadCallback calls finished, which writes the final state to the database unless a newer
 * request for the same key has replaced it.
 */
package com.renvevik.android.data;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Downloads files to their save paths with xUtils. The tasks are kept in the app's database, so
 * they are known again after the app is closed.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static DownloadManager instance;

    private final List<DownloadTask> tasks = new ArrayList<>();
    private final Map<String, Callback.Cancelable> running = new HashMap<>();

    private DownloadManager() {
        try {
            // A failed load is logged and leaves the list empty, so stored tasks are not known
            // during this run.
            List<DownloadTask> stored = MultiItemStore.database().findAll(DownloadTask.class);
            if (stored != null) {
                tasks.addAll(stored);
            }
        } catch (DbException e) {
            Log.e(TAG, "load tasks", e);
        }
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public List<DownloadTask> getTasks() {
        return tasks;
    }

    /**
     * Linear search by key; the first match wins.
     */
    public DownloadTask findTask(String key) {
        for (DownloadTask task : tasks) {
            if (key.equals(task.getKey())) {
                return task;
            }
        }
        return null;
    }

    public void addTask(DownloadTask task) {
        try {
            // The task joins the list only if the database write succeeds.
            MultiItemStore.database().saveBindingId(task);
            tasks.add(task);
        } catch (DbException e) {
            Log.e(TAG, "addTask", e);
        }
    }

    /**
     * Starts the download of url into savePath under key, adding its task first if it is new.
     */
    public void startDownload(int id, String url, String label, String savePath, String key, boolean autoResume,
                              boolean autoRename, DownloadCallback callback, int type) throws DbException {
        DownloadTask task = findTask(key);
        // An existing task keeps its stored url, path and flags; the new arguments are used only
        // for a key not seen before.
        if (task == null) {
            task = new DownloadTask();
            task.setUrl(url);
            task.setKey(key);
            task.setSavePath(savePath);
            task.setAutoResume(autoResume);
            task.setAutoRename(autoRename);
            task.setType(type);
            task.setState(DownloadState.STOPPED);
            // Unlike addTask, a database failure here throws DbException to the caller and the
            // task is not added.
            MultiItemStore.database().saveBindingId(task);
            tasks.add(task);
        }
        resumeDownload(task, callback);
    }

    public void stopDownload(DownloadTask task) {
        Callback.Cancelable cancelable = running.remove(task.getKey());
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    public void resumeDownload(DownloadTask task, DownloadCallback callback) {
        // Binds the callback to this task, so its handlers update this task.
        callback.task = task;
        task.setState(DownloadState.WAITING);
        RequestParams params = new RequestParams(task.getUrl());
        params.setSaveFilePath(task.getSavePath());
        params.setAutoResume(task.isAutoResume());
        params.setAutoRename(task.isAutoRename());
        // The request is kept on the callback as well as in the map so finished can tell a stale
        // request from the current one. After a quick stop and resume, the first request's cancel
        // finds the second in the map and leaves the state alone.
        callback.request = x.http().get(params, callback);
        running.put(task.getKey(), callback.request);
    }

    /** Ends the callback's request with its task in state, unless a newer request runs for the task. */
    void finished(DownloadCallback callback, DownloadState state) {
        Callback.Cancelable latest = running.get(callback.task.getKey());
        if (latest != null && latest != callback.request) {
            return;
        }
        running.remove(callback.task.getKey());
        callback.task.setState(state);
        save(callback.task);
    }

    void save(DownloadTask task) {
        try {
            MultiItemStore.database().saveOrUpdate(task);
        } catch (DbException e) {
            Log.e(TAG, "save", e);
        }
    }
}
