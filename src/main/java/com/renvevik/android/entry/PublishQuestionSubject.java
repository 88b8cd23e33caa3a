/*
 * One subject in the publishing options, with its id and its SUBJECT_NAME text.
 */
package com.renvevik.android.entry;

public class PublishQuestionSubject {
    private int ID;
    private String SUBJECT_NAME;

    public int getID() {
        return ID;
    }

    public String getSUBJECT_NAME() {
        return SUBJECT_NAME;
    }
}
