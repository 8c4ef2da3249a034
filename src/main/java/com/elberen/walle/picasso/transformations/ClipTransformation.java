/*
 * Keeps the horizontal middle band of a bitmap, about half its height, copies it into a new
 * RGB_565 bitmap and recycles the source.
 */
package com.elberen.walle.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.squareup.picasso.Transformation;

public class ClipTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        // For a height of 820, widthToCut is 200, so source rows 200 to 600 become a result 400
        // pixels tall.
        int widthToCut = (int) (source.getHeight() / 4.1);
        Bitmap cut = Bitmap.createBitmap(source.getWidth(), 2 * widthToCut, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(cut);
        Rect cutRectangle = new Rect(0, 2 * widthToCut - widthToCut,
                source.getWidth(), 2 * widthToCut + widthToCut);
        Rect pasteRectangle = new Rect(0, 0, source.getWidth(), 2 * widthToCut);

        canvas.drawBitmap(source, cutRectangle, pasteRectangle, null);

        source.recycle();
        return cut;
    }

    @Override
    public String key() {
        return ClipTransformation.class.getSimpleName();
    }
}
