package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1's playback error (the library can't be had here): why the player
 * could not play its source.
 */
public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
