package com.google.android.exoplayer.ext.okhttp;

import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;

/**
 * Stand-in for ExoPlayer r1's OkHttp extension (the library can't be had here): an http source.
 * MediaPlayer streams the uri itself, with its own http stack and user agent, so the OkHttp
 * client and its cache are not used for the stream.
 */
public final class OkHttpDataSource implements DataSource {

    /**
     * @param contentTypePredicate content-type check; MediaPlayer checks the content itself
     * @param listener             transfer listener; nothing here listens
     * @param cacheControl         cache header; the stream goes around the OkHttp cache
     */
    public OkHttpDataSource(OkHttpClient client, String userAgent, Object contentTypePredicate,
                            Object listener, CacheControl cacheControl) {
    }

    @Override
    public void feed(MediaPlayer player, Uri uri) throws IOException {
        player.setDataSource(uri.toString());
    }
}
