package com.taobao.openimui.entity;

/**
 * A question as the server returns it after it is submitted.
 */
public class SubmitQuesiton {
    private String USER_PHOTO;
    private String CREATE_TIME;
    private int GRADE_ID;
    private String GRADE_NAME;
    private int ID;
    private String IMAGES_LARGE;
    private boolean IS_MYSELF;
    private String Q_CONTENT;
    private int Q_SCORE;
    private int Q_STATUS;
    private String Q_TITLE;
    private int REPLY_COUNT;
    private int SUBJECT_ID;
    private String SUBJECT_NAME;
    private int USER_ID;
    private String USER_NAME;

    public String getUSER_PHOTO() {
        return USER_PHOTO;
    }

    public String getCREATE_TIME() {
        return CREATE_TIME;
    }

    public int getGRADE_ID() {
        return GRADE_ID;
    }

    public String getGRADE_NAME() {
        return GRADE_NAME;
    }

    public int getID() {
        return ID;
    }

    public String getIMAGES_LARGE() {
        return IMAGES_LARGE;
    }

    public boolean getIS_MYSELF() {
        return IS_MYSELF;
    }

    public String getQ_CONTENT() {
        return Q_CONTENT;
    }

    public int getQ_SCORE() {
        return Q_SCORE;
    }

    public int getQ_STATUS() {
        return Q_STATUS;
    }

    public String getQ_TITLE() {
        return Q_TITLE;
    }

    public int getREPLY_COUNT() {
        return REPLY_COUNT;
    }

    public int getSUBJECT_ID() {
        return SUBJECT_ID;
    }

    public String getSUBJECT_NAME() {
        return SUBJECT_NAME;
    }

    public int getUSER_ID() {
        return USER_ID;
    }

    public String getUSER_NAME() {
        return USER_NAME;
    }
}
