package com.google.android.gms.wearable;

/**
 * Stand-in for Play services' wearable data events (not served; a watch can't be had here). No
 * watch is ever connected, so no data event is ever made.
 */
public class DataEventBuffer {
}
