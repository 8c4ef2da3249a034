package com.google.android.gms.vision.face;

import java.util.List;

/**
 * Stand-in for Play services vision's Face (not served; see FaceDetector): a found face with
 * its tilt in the picture plane and its landmarks.
 */
public class Face {

    private final float eulerZ;
    private final List<Landmark> landmarks;

    Face(float eulerZ, List<Landmark> landmarks) {
        this.eulerZ = eulerZ;
        this.landmarks = landmarks;
    }

    /**
     * Degrees the face is tilted in the picture plane.
     */
    public float getEulerZ() {
        return eulerZ;
    }

    public List<Landmark> getLandmarks() {
        return landmarks;
    }
}
