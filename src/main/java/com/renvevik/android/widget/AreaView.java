/*
 * A View that draws nothing of its own and carries one reading point's id, box, voice path and
 * translation; the box can be set but has no getters here.
 */
package com.renvevik.android.widget;

import android.content.Context;
import android.view.View;

/**
 * The tappable area of a reading point, with its place in page-image pixels, its voice and its
 * translation.
 */
public class AreaView extends View {
    private int pid;
    private double pX, pY, pW, pH;
    private String voicePath;
    private String chinese;

    /**
     * Only this code constructor exists, so the view is made in code and cannot be inflated from
     * XML.
     */
    public AreaView(Context context) {
        super(context);
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setpX(double pX) {
        this.pX = pX;
    }

    public void setpY(double pY) {
        this.pY = pY;
    }

    public void setpW(double pW) {
        this.pW = pW;
    }

    public void setpH(double pH) {
        this.pH = pH;
    }

    public String getVoicePath() {
        return voicePath;
    }

    public void setVoicePath(String voicePath) {
        this.voicePath = voicePath;
    }

    public String getChinese() {
        return chinese;
    }

    public void setChinese(String chinese) {
        this.chinese = chinese;
    }
}
