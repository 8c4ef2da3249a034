package com.elberen.walle.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class for common methods we might want to use often
 */
public class WalleUtils {
    private static final String TAG = WalleUtils.class.getSimpleName();

    public static boolean hasSetWallpaper(Context context) {
        SharedPreferences prefs = WalleUtils.getDefaultSharedPrefs(context);
        return prefs.getBoolean(SharedPrefsConfig.HAS_SET_WALLPAPER, false);
    }

    public static void markWallpaperAsSet(Context context) {
        SharedPreferences prefs = WalleUtils.getDefaultSharedPrefs(context);
        prefs.edit().putBoolean(SharedPrefsConfig.HAS_SET_WALLPAPER, true).apply();
    }

    /**
     * Every helper here uses the one default preferences file, so all SharedPrefsConfig keys share
     * a namespace.
     */
    public static SharedPreferences getDefaultSharedPrefs(Context context) {
       return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The caller's list is sorted in place, so it must be modifiable. Because of the sort, input
     * order does not change the result: ["b", "a"] and "b,a" both give the digest of "ab".
     */
    public static String generateMembersHash(List<String> usernames) {
        // sort alphabetically to be predictable
        Collections.sort(usernames);

        String sortedList = "";
        for (String username : usernames) {
            sortedList += username;
        }
        return WalleUtils.getMembersDigest(sortedList);
    }

    /**
     * The hex form has no leading zeros, so it can be shorter than 32 chars. The result is null if
     * MD5 is unavailable, and the bytes use the platform default charset.
     */
    private static String getMembersDigest(String sortedList) {
        MessageDigest m = null;
        String s = null;
        try {
            m = MessageDigest.getInstance("MD5");
            m.reset();
            m.update(sortedList.getBytes());
            byte[] digest = m.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            s = bigInt.toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return s;
    }

    public static String generateMembersHash(String usernames) {
        List<String> usernamesArray = new ArrayList<>();

        // first convert the string into an array
        for (String u : usernames.split(",")) {
            usernamesArray.add(u);
        }

        // sort alphabetically to be predictable
        Collections.sort(usernamesArray);

        // concatenate the sorted list into a string
        String sortedList = "";
        for (String username : usernamesArray) {
            sortedList += username;
        }

        // digest the string using MD5


        return WalleUtils.getMembersDigest(sortedList);
    }

    /**
     * Quick method to print out memory usage info for the debug level logging.
     */
    public static void debugLogMemoryCheck(Context context, String calledFromTag) {
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);

        // The MemoryInfo totals are in KB, and dividing by 1024 turns them into MB.
        String memMessage = String.format("App Memory: \nPss = %.2f MB\nPrivate = %.2f MB\nShared = %.2f MB",
                memInfo.getTotalPss() / 1024.0, memInfo.getTotalPrivateDirty() / 1024.0, memInfo.getTotalSharedDirty() / 1024.0);

        Log.d("called from: " + calledFromTag, memMessage + "\n" + getMemoryInfo(context));
    }

    private static String getMemoryInfo(Context context) {

        // this shows this app’s max, each app has it’s own
        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory();
        // Integer division drops the remainder; for example, 201326592 bytes gives 192.
        maxMemory = maxMemory / 1048576; // = 1024 * 1024 to convert to mb

        // this shows the system’s memory more for reference.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass(); // in mb

        return "\nmaxMemory = " + Long.toString(maxMemory) + " MB \nmemoryClass = " + Integer.toString(memoryClass) + " MB";
    }

}
