/*
 * Reads the auto-scroll setting from default shared preferences, returning false until it is set.
 */
package com.elberen.walle.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class SettingsUtils {

    public static boolean isAutoScrollEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("autoScrollEnabled", false);
    }
}
