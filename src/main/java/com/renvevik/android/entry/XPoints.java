/*
 * One xpoint on a page as the server sends it: its X_TYPE, its id, a box given as doubles by P_X,
 * P_Y, P_W and P_H, and the FILE_URL it points to.
 */
package com.renvevik.android.entry;

public class XPoints {
    private int X_TYPE;
    private int P_ID;
    private double P_X;
    private double P_Y;
    private double P_W;
    private double P_H;
    private String FILE_URL;

    public int getX_TYPE() {
        return X_TYPE;
    }

    public int getP_ID() {
        return P_ID;
    }

    public double getP_X() {
        return P_X;
    }

    public double getP_Y() {
        return P_Y;
    }

    public double getP_W() {
        return P_W;
    }

    public double getP_H() {
        return P_H;
    }

    public String getFILE_URL() {
        return FILE_URL;
    }
}
