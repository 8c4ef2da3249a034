package com.google.android.gms.common;

/**
 * Stand-in for Play services' connection result (not served here): the outcome of an
 * availability check or of connecting a client.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
