package com.elberen.walle.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.elberen.walle.R;

public class ColorUtils {

    /**
     * Indexes are reduced modulo this count, so letter_tile_colors must hold at least ten entries.
     */
    private static final int NUM_TILE_COLORS = 10;

    private static ColorUtils instance;
    private static TypedArray sColors;

    /**
     * Only the colors array is kept, read through the application context; the passed context is
     * not stored.
     */
    private ColorUtils(Context context) {
        sColors = context.getApplicationContext().getResources()
                .obtainTypedArray(R.array.letter_tile_colors);
    }

    public static synchronized ColorUtils getInstance(Context context) {
        if (instance == null) {
            instance = new ColorUtils(context);
        }
        return instance;
    }

    // Pick a color from the array based on a hash of the given phone number.
    public int getColorForPhoneNumber(String phoneNumber) {
        int color;
        // Need to make sure the phone number hash code is not negative or
        // the array index could go out of bounds.
        int index = Math.abs(phoneNumber.hashCode()) % NUM_TILE_COLORS;
        color = sColors.getColor(index, Color.CYAN /* default */);
        return color;
    }

    public int getColorForInt(int position) {
        int color;
        // For example, position 23 maps to index 3.
        int index = position % NUM_TILE_COLORS;
        color = sColors.getColor(index, Color.CYAN /* default */);
        return color;
    }
}
