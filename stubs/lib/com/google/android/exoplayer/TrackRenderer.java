package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1's renderer base (the library can't be had here). The ExoPlayer
 * stand-in plays through MediaPlayer, so a renderer only tells it what to play and how.
 */
public abstract class TrackRenderer {

    /**
     * Takes a message sent with ExoPlayer.sendMessage; renderers that expect none ignore it.
     */
    void handleMessage(int messageType, Object message) {
    }
}
