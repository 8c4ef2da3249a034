package com.elberen.walle.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PreferenceUtils {
    private final static String TAG = PreferenceUtils.class.getSimpleName();

    /**
     * Given a preference to query on it will look up the tag in the "firstTime" group
     * of shared preferences and will return whether this time was the first time called or not for that tag.
     * Also stores the tag if it did not exist yet.
     * @param c a context to use to getSharedPreferences
     * @param prefTag the tag to use
     * @return true if it has not been called for that tag before
     */
    public static boolean isFirstTime(Context c, String prefTag) {
        boolean firstTime = true;
        SharedPreferences prefs = c.getSharedPreferences("firstTime", Context.MODE_PRIVATE);
        // firstTime actually holds "already seen": it is true when the key exists. The method
        // returns its negation, so it is true only on the first call per tag. The stored value is
        // irrelevant, only the key's presence matters.
        firstTime = prefs.contains(prefTag);
        if(!firstTime) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(prefTag, true);
            edit.apply();
        }
        Log.d(TAG, "isFirstTime: "+(!firstTime));
        return !firstTime;

    }


    public static int getCount(Context c, String prefTag) {
        SharedPreferences prefs = c.getSharedPreferences("counts", Context.MODE_PRIVATE);
        return prefs.getInt(prefTag, 0);

    }

    public static int incrementCount(Context c, String prefTag) {
        SharedPreferences prefs = c.getSharedPreferences("counts", Context.MODE_PRIVATE);
        int count = prefs.getInt(prefTag, 0);
        SharedPreferences.Editor edit = prefs.edit();
        // Pre-increment stores and returns the new value, so the first call for a tag returns 1.
        edit.putInt(prefTag, ++count).apply();
        return count;
    }

}
