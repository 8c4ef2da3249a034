package com.elberen.walle.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

/**
 * Scales the source to cover the target size, then centers it, cropping whatever overflows.
 */
public class CenterCropTransformation implements Transformation {

    private final int mNewHeight;
    private final int mNewWidth;

    public CenterCropTransformation(int height, int width) {
        mNewHeight = height;
        mNewWidth = width;
    }

    @Override
    public Bitmap transform(Bitmap source) {

        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) mNewWidth / sourceWidth;
        float yScale = (float) mNewHeight / sourceHeight;
        // E.g. 400x200 into 100x100: xScale 0.25, yScale 0.5, scale 0.5. That gives 200x100 with
        // left -50, so 50 pixels are cut from each side.
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (mNewWidth - scaledWidth) / 2;
        float top = (mNewHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Returns the source unchanged when both target sizes are zero or negative.
        if (!(mNewHeight > 0 || mNewWidth > 0))
            return source;

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(mNewWidth, mNewHeight,
                (source != null && source.getConfig() != null) ? source.getConfig() : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);

        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return dest;
    }

    @Override
    public String key() {
        // The key includes both sizes so different targets are cached separately.
        return CenterCropTransformation.class.getSimpleName() + "(height:" + mNewHeight + ", width:" + mNewWidth + ")";
    }
}
