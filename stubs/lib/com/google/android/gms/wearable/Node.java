package com.google.android.gms.wearable;

/**
 * Stand-in for Play services' wearable node (not served; a watch can't be had here): a connected
 * device. None is ever connected here.
 */
public interface Node {

    String getId();

    String getDisplayName();

    boolean isNearby();
}
