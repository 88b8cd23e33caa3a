/*
 * A server answer whose obj, a nested XPInfo, holds a single FILE_PATH string.
 */
package com.renvevik.android.entry;

public class XPInfoBase extends BaseEntry {
    private XPInfo obj;

    public XPInfo getObj() {
        return obj;
    }

    public static class XPInfo {
        private String FILE_PATH;

        public String getFILE_PATH() {
            return FILE_PATH;
        }
    }
}
