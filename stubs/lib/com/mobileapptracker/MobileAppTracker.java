package com.mobileapptracker;

import android.util.Log;

/**
 * Stand-in for the MobileAppTracker attribution service, which can't be had here: it writes the
 * measured events to the device log.
 */
public final class MobileAppTracker {

    private static final String TAG = "MobileAppTracker";
    private static final MobileAppTracker INSTANCE = new MobileAppTracker();

    private MobileAppTracker() {
    }

    public static MobileAppTracker getInstance() {
        return INSTANCE;
    }

    public void measureEvent(String event) {
        Log.i(TAG, "measureEvent " + event);
    }
}
