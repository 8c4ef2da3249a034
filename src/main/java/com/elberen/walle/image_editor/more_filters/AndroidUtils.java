package com.elberen.walle.image_editor.more_filters;

import android.graphics.Bitmap;

/**
 * Bitmap helpers for the pixel filters of this package.
 */
public class AndroidUtils {

    /**
     * The bitmap's ARGB pixels, row by row, so that pixel (x, y) is at y * width + x.
     */
    public static int[] bitmapToIntArray(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }
}
