package com.renvevik.android.entry;

/**
 * A reading point on a page, in page-image pixels. Points sort in reading order: top to bottom,
 * then left to right.
 */
public class DianduPoint implements Comparable<DianduPoint> {
    private int P_ID;
    private double P_X;
    private double P_Y;
    private double P_W;
    private double P_H;
    private String P_MP3;
    private String P_CHINESE;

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

    public String getP_MP3() {
        return P_MP3;
    }

    public String getP_CHINESE() {
        return P_CHINESE;
    }

    @Override
    public int compareTo(DianduPoint other) {
        int byRow = Double.compare(P_Y, other.P_Y);
        return byRow != 0 ? byRow : Double.compare(P_X, other.P_X);
    }
}
