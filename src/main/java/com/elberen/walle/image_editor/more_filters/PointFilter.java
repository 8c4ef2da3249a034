package com.elberen.walle.image_editor.more_filters;

/**
 * A filter that works out each pixel on its own, from its position and colour.
 */
public abstract class PointFilter {

    /**
     * True when the result depends on the colour only, not on the position, so the filter could
     * be applied to a colour palette instead of to every pixel.
     */
    protected boolean canFilterIndexColorModel = false;

    /**
     * The new ARGB colour of the pixel at (x, y), whose colour is rgb.
     */
    public abstract int filterRGB(int x, int y, int rgb);

    /**
     * The filtered pixels of a w × h picture given row by row; src is left as it is.
     */
    public int[] filter(int[] src, int w, int h) {
        int[] dst = new int[w * h];
        int i = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++, i++) {
                dst[i] = filterRGB(x, y, src[i]);
            }
        }
        return dst;
    }
}
