package com.elberen.walle.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Round avatar helper. Only its circular crop is used, by the contact tiles.
 */
public class RoundedImageView {

    private RoundedImageView() {
    }

    /**
     * Returns a new bitmap, diameter pixels square, holding the given bitmap scaled to that size
     * and cut to a circle; the corners are transparent. The given bitmap is left as it was.
     */
    public static Bitmap getCroppedBitmap(Bitmap bmp, int diameter) {
        Bitmap scaled = bmp;
        if (bmp.getWidth() != diameter || bmp.getHeight() != diameter) {
            scaled = Bitmap.createScaledBitmap(bmp, diameter, diameter, true);
        }

        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // The circle is drawn first, then the picture is kept only where the circle is.
        float radius = diameter / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect rect = new Rect(0, 0, diameter, diameter);
        canvas.drawBitmap(scaled, rect, rect, paint);

        return output;
    }
}
