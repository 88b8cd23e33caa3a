/*
 * Maps one row of the download table to a download's url, key, save path, state, progress, two
 * auto flags and a type, and xUtils' database layer reads and writes rows through these fields.
 * The state enters and leaves only through getState and setState, which turn the DownloadState
 * enum into its position and back.
 */
package com.renvevik.android.data;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A file download, kept in the database so a finished one is known when the page is built again.
 */
@Table(name = "download")
public class DownloadTask {
    /**
     * Filled in by the database on insert because autoGen is set; it has no getter or setter here.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private long id;
    @Column(name = "url")
    private String url;
    @Column(name = "taskKey")
    private String key;
    @Column(name = "savePath")
    private String savePath;
    // The state is stored by its ordinal.
    @Column(name = "state")
    private int stateOrdinal;
    @Column(name = "progress")
    private int progress;
    @Column(name = "autoResume")
    private boolean autoResume;
    @Column(name = "autoRename")
    private boolean autoRename;
    @Column(name = "type")
    private int type;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public DownloadState getState() {
        // Indexes values() with the stored number, so a row saved when a constant sat at position
        // 2 reads back as whatever constant is at position 2 now; reordering or removing constants
        // changes or breaks old rows.
        return DownloadState.values()[stateOrdinal];
    }

    public void setState(DownloadState state) {
        this.stateOrdinal = state.ordinal();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoRename() {
        return autoRename;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "DownloadTask{key=" + key + ", state=" + getState() + ", progress=" + progress + ", savePath=" + savePath + "}";
    }
}
