/*
 * Rotates landscape bitmaps 90 degrees about their centre. When a Context was given and
 * ImageUtils.getKBytes reports more than 3500, it also shrinks the bitmap so its longer side fits
 * the display height. Both steps share one Matrix and are applied in a single createBitmap call.
 * The source is recycled when a new bitmap replaces it unless preserveBitmap is set, and if
 * creation fails the source comes back unchanged.
 */
package com.elberen.walle.picasso.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Transformation;
import com.elberen.walle.utils.DisplayUtils;
import com.elberen.walle.utils.ImageUtils;

public class OrientationTransformation implements Transformation {

    private static final int DEGREES = 90;
    private static final String TAG = OrientationTransformation.class.getSimpleName();
    private boolean mPreserveBitmap = false;
    /**
     * Only the two-argument constructor sets this; without it the downscaling step never runs.
     */
    private Context mContext;

    public void setPreserveBitmap(boolean preserveBitmap) {
        mPreserveBitmap = preserveBitmap;
    }

    public OrientationTransformation() {
    }

    public OrientationTransformation(Context context, boolean preserveBitmap) {
        mContext = context;
        mPreserveBitmap = preserveBitmap;
    }

    public OrientationTransformation(boolean preserveBitmap) {
        mPreserveBitmap = preserveBitmap;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        boolean mIsTransformed = false;
        Matrix matrix = null;

        boolean isLandscape = ImageUtils.isLandscape(source);
        int width = source.getWidth();
        int height = source.getHeight();

        if (isLandscape){
            matrix = new Matrix();
            matrix.setRotate(DEGREES, (float) width / 2, (float) height / 2);
            Log.i(TAG, "Flipping image " + DEGREES + " degrees.");
            mIsTransformed = true;
        }

        if (ImageUtils.getKBytes(source) > 3500 && mContext != null) {
            DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(mContext);
            int maxDimensionSize = displayMetrics.heightPixels;
            float ratio = 1.f;

            // For a 3000x4000 bitmap and a display height of 2000 pixels, the ratio is 2000/4000 =
            // 0.5; a longer side within the display height keeps the ratio at 1.
            if (height >= width)
                ratio = (height > maxDimensionSize) ? (float) maxDimensionSize / height : ratio;
            else
                ratio = (width > maxDimensionSize) ? (float) maxDimensionSize / width : ratio;

            if (matrix == null)
                matrix = new Matrix();

            // preScale makes the scale apply before the rotation already in the matrix.
            matrix.preScale(ratio, ratio);
            mIsTransformed = true;
        }

        if (mIsTransformed && width > 0 && height > 0) {
            try {
                Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, width, height, matrix, false);
                // createBitmap can return the same object when the matrix changes nothing, and in
                // that case nothing is recycled.
                if (source != bitmap) {
                    if (!mPreserveBitmap)
                        source.recycle();
                    source = bitmap;
                }
            } catch (OutOfMemoryError e) {
                Crashlytics.log(Log.ERROR, TAG, "OutOfMemoryError");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "height and/or width are wrong");
            }
        }

        return source;
    }

    @Override
    public String key() {
        // The key is only the class name, so every instance shares one cache key whatever its
        // settings.
        return OrientationTransformation.class.getSimpleName();
    }
}
