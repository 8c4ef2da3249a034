package com.google.android.gms.vision.face;

import android.graphics.PointF;

/**
 * Stand-in for Play services vision's face Landmark (not served; see FaceDetector): one point of
 * a face, in the pixels of the detected picture. Left and right are the person's own.
 */
public class Landmark {

    public static final int LEFT_EYE = 0;
    public static final int RIGHT_EYE = 1;
    public static final int NOSE_BASE = 2;
    public static final int LEFT_MOUTH = 3;
    public static final int RIGHT_MOUTH = 4;
    public static final int BOTTOM_MOUTH = 5;

    private final PointF position;
    private final int type;

    Landmark(PointF position, int type) {
        this.position = position;
        this.type = type;
    }

    public PointF getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }
}
