/*
 * One grade in the publishing options, with its id and its name.
 */
package com.renvevik.android.entry;

public class PublishQuestionGrade {
    private int ID;
    private String GRADE_NAME;

    public int getID() {
        return ID;
    }

    public String getGRADE_NAME() {
        return GRADE_NAME;
    }
}
