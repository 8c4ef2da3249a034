package catalano.imaging.Filters;

import android.graphics.Bitmap;

import catalano.imaging.FastBitmap;

/**
 * Stand-in for the Catalano imaging library's grayscale filter (not served): sets each pixel's
 * three channels to its luminance (0.299 R + 0.587 G + 0.114 B); alpha is kept.
 */
public class Grayscale {

    public void applyInPlace(FastBitmap fastBitmap) {
        Bitmap bitmap = fastBitmap.toBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            int y = Math.min(255, Math.round(0.299f * r + 0.587f * g + 0.114f * b));
            pixels[i] = (p & 0xff000000) | (y << 16) | (y << 8) | y;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
