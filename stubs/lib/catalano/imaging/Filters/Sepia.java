package catalano.imaging.Filters;

import android.graphics.Bitmap;

import catalano.imaging.FastBitmap;

/**
 * Stand-in for the Catalano imaging library's sepia filter (not served): tones the picture
 * warm brown. Each channel becomes a weighted mix of red, green and blue, clamped to 255;
 * alpha is kept.
 */
public class Sepia {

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
            int nr = Math.min(255, (int) (0.393f * r + 0.769f * g + 0.189f * b));
            int ng = Math.min(255, (int) (0.349f * r + 0.686f * g + 0.168f * b));
            int nb = Math.min(255, (int) (0.272f * r + 0.534f * g + 0.131f * b));
            pixels[i] = (p & 0xff000000) | (nr << 16) | (ng << 8) | nb;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
