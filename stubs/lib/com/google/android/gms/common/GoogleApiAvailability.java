package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play services' availability check (not served here). The stand-ins of Play
 * services are compiled into the app, so they are always there.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
