package com.google.android.exoplayer.upstream;

/**
 * Stand-in for ExoPlayer r1's buffer allocator (the library can't be had here). MediaPlayer keeps
 * its own buffers, so nothing is allocated from it.
 */
public interface Allocator {
}
