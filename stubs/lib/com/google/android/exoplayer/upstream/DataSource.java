package com.google.android.exoplayer.upstream;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer r1's data source (the library can't be had here): where the bytes of a
 * uri come from. The ExoPlayer stand-in plays through MediaPlayer, so a source points the
 * MediaPlayer at the uri, the way it would read it.
 */
public interface DataSource {

    void feed(MediaPlayer player, Uri uri) throws IOException;
}
