package com.elberen.walle.utils;

import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;

public class FaceUtils {

    /**
     * The first face the detector found, or null when it was given nothing or found no face.
     */
    public static Face getFirstFace(SparseArray<Face> faces) {
        if (faces == null || faces.size() == 0) {
            return null;
        }
        return faces.valueAt(0);
    }
}
