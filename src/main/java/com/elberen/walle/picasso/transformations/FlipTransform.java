/*
 * Picasso transformation that mirrors a bitmap with a scale matrix and recycles the input.
 */
package com.elberen.walle.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.squareup.picasso.Transformation;

/**
 * Flips an image around an axis.
 */

public class FlipTransform implements Transformation {
    private final Axis flipAxis;

    public FlipTransform(Axis flipAxis) {
        this.flipAxis = flipAxis;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Matrix matrix = new Matrix();
        switch (flipAxis) {
            case HORIZONTAL:
                // A negative x scale mirrors the image left to right; the VERTICAL case negates y
                // instead.
                matrix.preScale(-1.0f, 1.0f);
                break;
            case VERTICAL:
                matrix.preScale(1.0f, -1.0f);
                break;
        }

        try {
            // Filtering is on for the resampling, and the finally block recycles the source even
            // when creation throws.
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } finally {
            source.recycle();
        }
    }

    @Override
    public String key() {
        // The axis name gives each flip direction its own cache key.
        return FlipTransform.class.getSimpleName() + "-" + flipAxis.name();
    }

    public enum Axis {
        VERTICAL,
        HORIZONTAL
    }
}
