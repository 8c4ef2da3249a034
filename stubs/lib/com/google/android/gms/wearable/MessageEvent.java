package com.google.android.gms.wearable;

/**
 * Stand-in for Play services' wearable message event (not served; a watch can't be had here). No
 * watch is ever connected, so no message ever arrives.
 */
public interface MessageEvent {
}
