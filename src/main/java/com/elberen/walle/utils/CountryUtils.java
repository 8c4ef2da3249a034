package com.elberen.walle.utils;

import android.content.Context;

import com.countrypicker.Country;
import com.countrypicker.CountryPicker;
import com.elberen.walle.R;

import java.util.List;

public class CountryUtils {

    /**
     * The drawable named, e.g. "flag_us"; a country without its own flag gets the shared
     * placeholder, never 0.
     */
    public static int getResId(String drawableName) {
        try {
            return R.drawable.class.getField(drawableName).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return R.drawable.flag_placeholder;
        }
    }

    public static List<Country> getAllCountries(Context context) {
        return CountryPicker.getAllCountries();
    }
}
