/*
 * States stored on each download task, from waiting through an end in finished, stopped or error.
 */
package com.renvevik.android.data;

public enum DownloadState {
    WAITING, STARTED, FINISHED, STOPPED, ERROR
}
