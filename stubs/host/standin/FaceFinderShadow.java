package standin;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the host: stands in for the platform's native face finder (libFFTEm) behind
 * android.media.FaceDetector, which Robolectric leaves out, so under it no face would ever be
 * found. Like the platform's finder it finds a face by its eyes, and reports the point between
 * them and their distance, with no pose: here an eye is a round dark spot, and two of about the
 * same size, side by side (tilted by 30 degrees at most), two to eight of their widths apart,
 * with light between them, are a face's eyes.
 */
@Implements(FaceDetector.class)
public class FaceFinderShadow {

    /** Darker than this (luma 0..255) is an eye's pixel; lighter than LIGHT is skin. */
    private static final int DARK = 64;
    private static final int LIGHT = 128;
    /** An eye covers at least this many pixels. */
    private static final int MIN_EYE_PIXELS = 12;

    /** Each face found by the last detect: the point between the eyes and the eyes' distance. */
    private final List<float[]> faces = new ArrayList<>();

    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        faces.clear();
        List<int[]> spots = darkSpots(bitmap);
        List<double[]> pairs = new ArrayList<>();
        for (int a = 0; a < spots.size(); a++) {
            for (int b = a + 1; b < spots.size(); b++) {
                double distance = eyeDistance(bitmap, spots.get(a), spots.get(b));
                if (distance > 0) {
                    pairs.add(new double[]{distance, a, b});
                }
            }
        }
        // Nearest pairs first, so each eye goes with its neighbour on the same face.
        pairs.sort((p, q) -> Double.compare(p[0], q[0]));
        boolean[] used = new boolean[spots.size()];
        for (double[] pair : pairs) {
            int[] a = spots.get((int) pair[1]);
            int[] b = spots.get((int) pair[2]);
            if (!used[(int) pair[1]] && !used[(int) pair[2]]) {
                used[(int) pair[1]] = true;
                used[(int) pair[2]] = true;
                faces.add(new float[]{(centreX(a) + centreX(b)) / 2, (centreY(a) + centreY(b)) / 2, (float) pair[0]});
            }
        }
        return faces.size();
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) {
        float[] found = faces.get(i);
        ReflectionHelpers.setField(face, "mConfidence", 0.6f);
        ReflectionHelpers.setField(face, "mMidPointX", found[0]);
        ReflectionHelpers.setField(face, "mMidPointY", found[1]);
        ReflectionHelpers.setField(face, "mEyesDist", found[2]);
    }

    /**
     * The distance between two spots when they can be a face's eyes, else 0.
     */
    private static double eyeDistance(Bitmap bitmap, int[] a, int[] b) {
        float dx = centreX(b) - centreX(a);
        float dy = centreY(b) - centreY(a);
        double distance = Math.hypot(dx, dy);
        int width = Math.max(spotWidth(a), spotWidth(b));
        boolean alike = Math.max(a[0], b[0]) <= 2 * Math.min(a[0], b[0]);
        boolean sideBySide = Math.abs(dy) <= Math.abs(dx) * Math.tan(Math.toRadians(30));
        boolean apart = distance >= 2 * width && distance <= 8 * width;
        int between = bitmap.getPixel((int) (centreX(a) + dx / 2), (int) (centreY(a) + dy / 2));
        return alike && sideBySide && apart && luma(between) >= LIGHT ? distance : 0;
    }

    /**
     * The round dark spots of the picture, each {pixels, sum of x, sum of y, min x, max x, min y,
     * max y}.
     */
    private static List<int[]> darkSpots(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h];
        List<int[]> spots = new ArrayList<>();
        for (int start = 0; start < pixels.length; start++) {
            if (seen[start] || luma(pixels[start]) >= DARK) {
                continue;
            }
            int[] spot = {0, 0, 0, w, 0, h, 0};
            int top = 0;
            stack[top++] = start;
            seen[start] = true;
            while (top > 0) {
                int p = stack[--top];
                int x = p % w;
                int y = p / w;
                spot[0]++;
                spot[1] += x;
                spot[2] += y;
                spot[3] = Math.min(spot[3], x);
                spot[4] = Math.max(spot[4], x);
                spot[5] = Math.min(spot[5], y);
                spot[6] = Math.max(spot[6], y);
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && luma(pixels[n]) < DARK) {
                        seen[n] = true;
                        stack[top++] = n;
                    }
                }
            }
            int spotW = spotWidth(spot);
            int spotH = spot[6] - spot[5] + 1;
            boolean round = spotW <= 2 * spotH && spotH <= 2 * spotW && spot[0] * 2 >= spotW * spotH;
            if (spot[0] >= MIN_EYE_PIXELS && round && spotW <= w / 4) {
                spots.add(spot);
            }
        }
        return spots;
    }

    private static int spotWidth(int[] spot) {
        return spot[4] - spot[3] + 1;
    }

    private static float centreX(int[] spot) {
        return (float) spot[1] / spot[0];
    }

    private static float centreY(int[] spot) {
        return (float) spot[2] / spot[0];
    }

    private static int luma(int color) {
        return (299 * ((color >> 16) & 0xFF) + 587 * ((color >> 8) & 0xFF) + 114 * (color & 0xFF)) / 1000;
    }
}
