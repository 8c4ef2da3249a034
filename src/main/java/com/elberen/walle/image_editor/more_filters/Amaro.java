/*
 * Filters a bitmap in two passes: its pixels go through per-channel tone curves, the result is
 * rebuilt as an ARGB_8888 bitmap kept in levels, and that bitmap is blended with a radial gradient
 * in PorterDuff OVERLAY mode. The width, height, mColors and levels fields link transform and
 * cleanUp, so cleanUp belongs after transform, because it recycles the bitmap transform stored in
 * levels.
 */
package com.elberen.walle.image_editor.more_filters;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.util.Log;

public class Amaro extends Filter {
    private final String AMARO = "Amaro";
    public Bitmap transform(Bitmap image) {
        Log.i(AMARO, String.valueOf(image.getWidth()));
        Log.i(AMARO, String.valueOf(image.getHeight()));
        width = image.getWidth();
        height = image.getHeight();
        mColors = AndroidUtils.bitmapToIntArray(image);
        CurvesFilter levelsFilter = getLevelsFilter();
        mColors = levelsFilter.filter(mColors, width, height);
        levels = Bitmap.createBitmap(mColors, 0, width, width, height, Bitmap.Config.ARGB_8888);
        Bitmap gradientMap = createRadialGradient();
        return combineGrandientAndImage(gradientMap, levels, PorterDuff.Mode.OVERLAY);
    }

    private CurvesFilter getLevelsFilter() {
        CurvesFilter filter = new CurvesFilter();
        Curve red = new Curve();
        Curve green = new Curve();
        Curve blue = new Curve();
        red.y = new float[]{26.f, 43.f, 64.f, 114.f, 148.f, 177.f, 193.f, 202.f, 208.f, 218.f, 229.f, 241.f, 251.f};
        red.x = new float[]{0.f, 15.f, 32.f, 65.f, 83.f, 109.f, 127.f, 146.f, 170.f, 195.f, 215.f, 234.f, 255.f};
        for (int i = 0; i < red.x.length; ++i) {
            // Curve points are written on a 0..255 scale and rescaled to 0..1; multiplying by 100
            // and then dividing by 100 leaves v/255, so x = 65 becomes about 0.255 and 255 becomes
            // 1.0.
            red.x[i] = ((red.x[i] * 100 / 255) / 100);
            red.y[i] = ((red.y[i] * 100 / 255) / 100);
        }
        green.y = new float[]{0.f, 32.f, 72.f, 123.f, 147.f, 188.f, 205.f, 210.f, 222.f, 224.f, 235.f, 246.f, 255.f};
        green.x = new float[]{0.f, 26.f, 49.f, 72.f, 89.f, 115.f, 147.f, 160.f, 177.f, 189.f, 215.f, 234.f, 255.f};
        for (int i = 0; i < green.x.length; ++i) {
            green.x[i] = ((green.x[i] * 100 / 255) / 100);
            green.y[i] = ((green.y[i] * 100 / 255) / 100);
        }
        blue.y = new float[]{29.f, 72.f, 124.f, 147.f, 162.f, 175.f, 184.f, 189.f, 195.f, 203.f, 216.f, 237.f, 247.f};
        blue.x = new float[]{1.f, 30.f, 57.f, 74.f, 87.f, 108.f, 130.f, 152.f, 172.f, 187.f, 215.f, 239.f, 255.f};
        for (int i = 0; i < blue.x.length; ++i) {
            blue.x[i] = ((blue.x[i] * 100 / 255) / 100);
            blue.y[i] = ((blue.y[i] * 100 / 255) / 100);
        }
        filter.setCurves(new Curve[]{red, green, blue});
        return filter;

    }

    public void cleanUp() {
        mColors = null;
        // levels must be non-null here, and within this class only transform assigns it.
        levels.recycle();
        levels = null;
    }
}
