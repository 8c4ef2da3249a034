package com.google.android.exoplayer.upstream;

/**
 * Stand-in for ExoPlayer r1's default allocator (the library can't be had here); see Allocator.
 */
public final class DefaultAllocator implements Allocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
