/*
 * A serializable record of one question. It holds who asked it (user id, name and photo), where it
 * belongs (grade and subject ids with their names), its title, content, large-image string, score,
 * status, reply count and creation time, and whether it is the asker's own. This class has only
 * getters and no constructor or setters, so a plain instance keeps the Java defaults of null, 0
 * and false. Values are set through a subclass, which the protected fields allow.
 */
package com.taobao.openimui.entity;

import java.io.Serializable;

/**
 * A question as the server returns it after it is submitted.
 */
public class SubmitQuesiton implements Serializable {
    /**
     * Protected rather than private so that CustomQuestion's setters can assign these fields
     * directly.
     */
    protected String USER_PHOTO;
    protected String CREATE_TIME;
    protected int GRADE_ID;
    protected String GRADE_NAME;
    protected int ID;
    protected String IMAGES_LARGE;
    protected boolean IS_MYSELF;
    protected String Q_CONTENT;
    protected int Q_SCORE;
    protected int Q_STATUS;
    protected String Q_TITLE;
    protected int REPLY_COUNT;
    protected int SUBJECT_ID;
    protected String SUBJECT_NAME;
    protected int USER_ID;
    protected String USER_NAME;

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
