package catalano.imaging;

import android.graphics.Bitmap;

/**
 * Stand-in for the Catalano imaging library's FastBitmap (not served): holds its own mutable
 * ARGB_8888 copy of a bitmap, which the filters change in place, so the source stays untouched.
 */
public class FastBitmap {

    private final Bitmap bitmap;

    public FastBitmap(Bitmap source) {
        bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * The copy itself, with whatever filters have been applied to it.
     */
    public Bitmap toBitmap() {
        return bitmap;
    }
}
