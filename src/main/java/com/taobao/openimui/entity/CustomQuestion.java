/*
 * Extends the submitted-question record with two fields of its own and adds a setter for every
 * inherited field, so a question can be filled in one field at a time. The inherited getters then
 * read back what these setters wrote. The parent's fields are protected, and each setter assigns
 * one of them directly. No other state is shared and no call order is needed.
 */
package com.taobao.openimui.entity;

/**
 * A question as the chat module's question list shows it.
 */
public class CustomQuestion extends SubmitQuesiton {
    /**
     * Held only in this subclass; a plain SubmitQuesiton has no such field.
     */
    private boolean CAN_ANSWER;
    private String IMAGES_SMALL;

    /**
     * Each setter stores its argument as given, with no checks, so null strings and any int values
     * are kept unchanged.
     */
    public void setUSER_PHOTO(String USER_PHOTO) {
        this.USER_PHOTO = USER_PHOTO;
    }

    public void setCREATE_TIME(String CREATE_TIME) {
        this.CREATE_TIME = CREATE_TIME;
    }

    public void setGRADE_ID(int GRADE_ID) {
        this.GRADE_ID = GRADE_ID;
    }

    public void setGRADE_NAME(String GRADE_NAME) {
        this.GRADE_NAME = GRADE_NAME;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setIMAGES_LARGE(String IMAGES_LARGE) {
        this.IMAGES_LARGE = IMAGES_LARGE;
    }

    public void setIS_MYSELF(boolean IS_MYSELF) {
        this.IS_MYSELF = IS_MYSELF;
    }

    public void setQ_CONTENT(String Q_CONTENT) {
        this.Q_CONTENT = Q_CONTENT;
    }

    public void setQ_SCORE(int Q_SCORE) {
        this.Q_SCORE = Q_SCORE;
    }

    public void setQ_STATUS(int Q_STATUS) {
        this.Q_STATUS = Q_STATUS;
    }

    public void setQ_TITLE(String Q_TITLE) {
        this.Q_TITLE = Q_TITLE;
    }

    public void setREPLY_COUNT(int REPLY_COUNT) {
        this.REPLY_COUNT = REPLY_COUNT;
    }

    public void setSUBJECT_ID(int SUBJECT_ID) {
        this.SUBJECT_ID = SUBJECT_ID;
    }

    public void setSUBJECT_NAME(String SUBJECT_NAME) {
        this.SUBJECT_NAME = SUBJECT_NAME;
    }

    public void setUSER_ID(int USER_ID) {
        this.USER_ID = USER_ID;
    }

    public void setUSER_NAME(String USER_NAME) {
        this.USER_NAME = USER_NAME;
    }

    public void setCAN_ANSWER(boolean CAN_ANSWER) {
        this.CAN_ANSWER = CAN_ANSWER;
    }

    public void setIMAGES_SMALL(String IMAGES_SMALL) {
        this.IMAGES_SMALL = IMAGES_SMALL;
    }
}
