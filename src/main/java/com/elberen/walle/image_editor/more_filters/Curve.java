package com.elberen.walle.image_editor.more_filters;

/**
 * A tone curve through control points (x[i], y[i]), both in 0..1 with x ascending. The default
 * is the identity, from (0, 0) to (1, 1).
 */
public class Curve {

    public float[] x = {0f, 1f};
    public float[] y = {0f, 1f};

    /**
     * 256 entries: entry i is the curve at i / 255, scaled to 0..255, rounded and clamped. The
     * curve is a natural cubic spline through the points, flat at y[0] before the first point and
     * at the last y after the last one.
     */
    public int[] makeTable() {
        int n = x.length;
        float[] second = secondDerivatives();
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            float t = i / 255f;
            float v;
            if (t <= x[0]) {
                v = y[0];
            } else if (t >= x[n - 1]) {
                v = y[n - 1];
            } else {
                int k = 0;
                while (t > x[k + 1]) {
                    k++;
                }
                float h = x[k + 1] - x[k];
                if (h <= 0f) {
                    v = y[k + 1];
                } else {
                    float a = (x[k + 1] - t) / h;
                    float b = (t - x[k]) / h;
                    v = a * y[k] + b * y[k + 1]
                            + ((a * a * a - a) * second[k] + (b * b * b - b) * second[k + 1]) * h * h / 6f;
                }
            }
            table[i] = Math.max(0, Math.min(255, Math.round(v * 255)));
        }
        return table;
    }

    /**
     * The spline's second derivative at each point, zero at both ends, by solving the
     * tridiagonal system that makes the slopes meet at the inner points.
     */
    private float[] secondDerivatives() {
        int n = x.length;
        float[] second = new float[n];
        float[] u = new float[n];
        for (int i = 1; i < n - 1; i++) {
            float span = x[i + 1] - x[i - 1];
            float left = x[i] - x[i - 1];
            float right = x[i + 1] - x[i];
            if (span <= 0f || left <= 0f || right <= 0f) {
                second[i] = 0f;
                u[i] = 0f;
                continue;
            }
            float sig = left / span;
            float p = sig * second[i - 1] + 2f;
            second[i] = (sig - 1f) / p;
            float slopeChange = (y[i + 1] - y[i]) / right - (y[i] - y[i - 1]) / left;
            u[i] = (6f * slopeChange / span - sig * u[i - 1]) / p;
        }
        if (n > 0) {
            second[n - 1] = 0f;
        }
        for (int k = n - 2; k >= 0; k--) {
            second[k] = second[k] * second[k + 1] + u[k];
        }
        return second;
    }
}
