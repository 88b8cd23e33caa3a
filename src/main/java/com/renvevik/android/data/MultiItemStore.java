/*
 * Wraps xUtils' DbManager for the multi_item table: insert, update and delete take a MultiItem,
 * and findItems selects by bookId and page together. Every call opens the shared database through
 * database(), and any DbException is logged and swallowed, so callers get no sign that a write
 * failed.
 */
package com.renvevik.android.data;

import android.util.Log;

import com.renvevik.android.entry.MultiItem;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * Keeps the reader's own items in the app's database, by book and page.
 */
public class MultiItemStore {
    private static final String TAG = "MultiItemStore";
    private static final DbManager.DaoConfig DAO_CONFIG = new DbManager.DaoConfig().setDbName("renvevik.db").setDbVersion(1);
    private static MultiItemStore instance;

    public static synchronized MultiItemStore getInstance() {
        if (instance == null) {
            instance = new MultiItemStore();
        }
        return instance;
    }

    /**
     * The app's one database, shared with the download tasks.
     */
    static DbManager database() {
        return x.getDb(DAO_CONFIG);
    }

    public void insert(MultiItem item) {
        try {
            // saveBindingId writes the generated id back into item, so a later update or delete of
            // the same object finds its row.
            database().saveBindingId(item);
        } catch (DbException e) {
            Log.e(TAG, "insert", e);
        }
    }

    public void update(MultiItem item) {
        try {
            database().update(item);
        } catch (DbException e) {
            Log.e(TAG, "update", e);
        }
    }

    public void delete(MultiItem item) {
        try {
            database().delete(item);
        } catch (DbException e) {
            Log.e(TAG, "delete", e);
        }
    }

    public List<MultiItem> findItems(int bookId, int page) {
        try {
            return database().selector(MultiItem.class).where("bookId", "=", bookId).and("page", "=", page).findAll();
        } catch (DbException e) {
            Log.e(TAG, "findItems", e);
            // A database error returns null rather than a list, so callers must check for null.
            return null;
        }
    }
}
