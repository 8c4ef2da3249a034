package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1's codec selector (the library can't be had here). MediaPlayer picks
 * the platform's codecs itself, so there is only the default.
 */
public final class MediaCodecSelector {

    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();

    private MediaCodecSelector() {
    }
}
