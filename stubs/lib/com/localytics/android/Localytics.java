package com.localytics.android;

import android.util.Log;

/**
 * Stand-in for the Localytics analytics service, which can't be had here: it writes the tagged
 * events and screens to the device log.
 */
public final class Localytics {

    private static final String TAG = "Localytics";

    private Localytics() {
    }

    public static void tagEvent(String event) {
        Log.i(TAG, "event " + event);
    }

    public static void tagScreen(String screen) {
        Log.i(TAG, "screen " + screen);
    }
}
