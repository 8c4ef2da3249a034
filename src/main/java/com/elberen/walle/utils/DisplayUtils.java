/*
 * Converts between raw pixels and density-independent pixels using the default display's density.
 * Results are rounded to the nearest integer, and positive input is kept from collapsing to zero.
 */
package com.elberen.walle.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtils {

    public static int getDensityPixels(Context c, int rawPixels) {
        final DisplayMetrics metrics = getDisplayMetrics(c);

        // Example: 3 raw pixels at density 2.0 is 1.5, which rounds to 2.
        int densityPixels = Math.round(rawPixels / metrics.density);
        // At density 5.0, 2 raw pixels give 0.4 and round to 0, so this lifts the result to 1; an
        // input of exactly 1 is not lifted.
        if (densityPixels < 1 && rawPixels > 1) {
            densityPixels = 1;
        }
        return densityPixels;
    }

    public static int getRawPixles(Context c, int densityPixels) {
        final DisplayMetrics metrics = getDisplayMetrics(c);

        int rawPixels = Math.round(densityPixels * metrics.density);
        if (rawPixels < 1 && densityPixels >= 1) {
            rawPixels = 1;
        }
        return rawPixels;
    }


    /**
     * Builds a new DisplayMetrics on every call from the default display; the Context must supply
     * a WindowManager.
     */
    final static public DisplayMetrics getDisplayMetrics(Context c) {
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager wMan = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        wMan.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
