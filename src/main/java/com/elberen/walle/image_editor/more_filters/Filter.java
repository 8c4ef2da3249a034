package com.elberen.walle.image_editor.more_filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;

/**
 * Base of the picture filters that work on a whole bitmap: they keep the picture's size, its
 * pixels and the bitmap made from the adjusted pixels while they work, and finish with a
 * vignette.
 */
public class Filter {

    protected int width;
    protected int height;
    protected int[] mColors;
    /**
     * The picture after its colour adjustment. The filters recycle it in cleanUp.
     */
    protected Bitmap levels;

    /**
     * A width × height vignette: clear over the middle, darkening towards the corners, where it
     * is black at about two thirds opacity.
     */
    protected Bitmap createRadialGradient() {
        Bitmap gradient = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float centerX = width / 2f;
        float centerY = height / 2f;
        float radius = Math.max(1f, (float) Math.hypot(centerX, centerY));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new RadialGradient(centerX, centerY, radius,
                new int[]{0x00000000, 0x00000000, 0xAA000000},
                new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP));
        new Canvas(gradient).drawRect(0, 0, width, height, paint);
        return gradient;
    }

    /**
     * Draws the image, then the gradient over it with the given mode, into a new ARGB_8888
     * bitmap. A new bitmap is needed because cleanUp recycles levels, which is the image here.
     */
    protected Bitmap combineGrandientAndImage(Bitmap gradient, Bitmap image, PorterDuff.Mode mode) {
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(image, 0, 0, null);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(mode));
        canvas.drawBitmap(gradient, 0, 0, paint);
        return result;
    }
}
