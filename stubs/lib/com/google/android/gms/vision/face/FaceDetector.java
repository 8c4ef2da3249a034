package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services vision's FaceDetector: the Play services face-detection service
 * can't be had here, so this hands the picture on to the platform's android.media.FaceDetector.
 * That one finds faces by their eyes only, so the landmarks given are the two eyes; finding no
 * face at all is a valid answer.
 */
public class FaceDetector {

    public static final int ALL_LANDMARKS = 1;

    /**
     * At most this many faces are looked for in one picture.
     */
    private static final int MAX_FACES = 5;

    private final boolean withLandmarks;
    private boolean released = false;

    private FaceDetector(boolean withLandmarks) {
        this.withLandmarks = withLandmarks;
    }

    /**
     * The faces found in the frame's bitmap, keyed from 0. Empty when none is found, when the
     * frame has no usable bitmap or after release.
     */
    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        Bitmap source = frame.getBitmap();
        if (released || source == null || source.isRecycled()) {
            return faces;
        }
        // The platform detector takes RGB_565 pictures of an even width only.
        int width = source.getWidth() & ~1;
        int height = source.getHeight();
        if (width == 0 || height == 0) {
            return faces;
        }
        Bitmap rgb565 = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        new Canvas(rgb565).drawBitmap(source, 0, 0, null);

        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(width, height, MAX_FACES).findFaces(rgb565, found);
        rgb565.recycle();

        for (int i = 0; i < count; i++) {
            if (found[i] != null) {
                faces.append(i, toFace(found[i]));
            }
        }
        return faces;
    }

    /**
     * The eyes lie half the eye distance either side of the point between them, along the
     * face's tilt. The person's left eye shows on the picture's right.
     */
    private Face toFace(android.media.FaceDetector.Face platformFace) {
        PointF mid = new PointF();
        platformFace.getMidPoint(mid);
        float eulerZ = platformFace.pose(android.media.FaceDetector.Face.EULER_Z);

        List<Landmark> landmarks = new ArrayList<>();
        if (withLandmarks) {
            double radians = Math.toRadians(eulerZ);
            float halfEyes = platformFace.eyesDistance() / 2;
            float dx = (float) (Math.cos(radians) * halfEyes);
            float dy = (float) (Math.sin(radians) * halfEyes);
            landmarks.add(new Landmark(new PointF(mid.x + dx, mid.y + dy), Landmark.LEFT_EYE));
            landmarks.add(new Landmark(new PointF(mid.x - dx, mid.y - dy), Landmark.RIGHT_EYE));
        }
        return new Face(eulerZ, landmarks);
    }

    /**
     * After this, detect finds nothing.
     */
    public void release() {
        released = true;
    }

    public static class Builder {

        private boolean withLandmarks = false;

        public Builder(Context context) {
        }

        /**
         * Each picture is looked at on its own here, so tracking across frames changes nothing.
         */
        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            withLandmarks = landmarkType == ALL_LANDMARKS;
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(withLandmarks);
        }
    }
}
