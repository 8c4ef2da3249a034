package com.elberen.walle.image_editor.more_filters;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;

/**
 * Lomo look: a strong S-shaped contrast curve, a saturation boost, then a dark vignette laid over
 * the corners. The same pipeline as Amaro.
 */
public class LomoFi extends Filter {

    /**
     * How far each channel is pushed away from the pixel's gray value.
     */
    private static final float SATURATION = 1.4f;

    public Bitmap transform(Bitmap image) {
        width = image.getWidth();
        height = image.getHeight();
        mColors = AndroidUtils.bitmapToIntArray(image);
        mColors = getContrastFilter().filter(mColors, width, height);
        mColors = new SaturationFilter().filter(mColors, width, height);
        // Kept in a field so cleanUp can recycle it.
        levels = Bitmap.createBitmap(mColors, 0, width, width, height, Bitmap.Config.ARGB_8888);
        Bitmap gradientMap = createRadialGradient();
        return combineGrandientAndImage(gradientMap, levels, PorterDuff.Mode.SRC_OVER);
    }

    /**
     * Darkens the shadows and lifts the highlights; blue is held back a little, which warms the
     * picture.
     */
    private CurvesFilter getContrastFilter() {
        Curve redGreen = new Curve();
        redGreen.x = new float[]{0f, 0.25f, 0.5f, 0.75f, 1f};
        redGreen.y = new float[]{0f, 0.15f, 0.5f, 0.85f, 1f};
        Curve blue = new Curve();
        blue.x = new float[]{0f, 0.25f, 0.5f, 0.75f, 1f};
        blue.y = new float[]{0.05f, 0.18f, 0.46f, 0.78f, 0.92f};
        CurvesFilter filter = new CurvesFilter();
        filter.setCurves(new Curve[]{redGreen, redGreen, blue});
        return filter;
    }

    /**
     * Call only after transform. It recycles the levels bitmap.
     */
    public void cleanUp() {
        mColors = null;
        if (levels != null) {
            levels.recycle();
            levels = null;
        }
    }

    /**
     * Moves each channel away from the pixel's gray value by SATURATION, clamped; alpha is kept.
     */
    private static class SaturationFilter extends PointFilter {

        SaturationFilter() {
            canFilterIndexColorModel = true;
        }

        @Override
        public int filterRGB(int x, int y, int rgb) {
            int r = (rgb >> 16) & 0xff;
            int g = (rgb >> 8) & 0xff;
            int b = rgb & 0xff;
            float gray = 0.299f * r + 0.587f * g + 0.114f * b;
            return (rgb & 0xff000000)
                    | (saturate(r, gray) << 16)
                    | (saturate(g, gray) << 8)
                    | saturate(b, gray);
        }

        private static int saturate(int channel, float gray) {
            return Math.max(0, Math.min(255, Math.round(gray + (channel - gray) * SATURATION)));
        }
    }
}
