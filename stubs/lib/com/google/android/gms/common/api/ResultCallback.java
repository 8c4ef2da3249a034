package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' result callback (not served here): told the result of a
 * PendingResult on the main thread.
 */
public interface ResultCallback<R> {

    void onResult(R result);
}
