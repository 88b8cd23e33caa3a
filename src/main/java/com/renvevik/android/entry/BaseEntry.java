package com.renvevik.android.entry;

/**
 * What every server answer carries: 0 for success, 10 for a lost session, else an error and its text.
 */
public class BaseEntry {
    private int errorCode;
    private String errorInfo;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
