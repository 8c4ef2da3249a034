package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Collections;

/**
 * Stand-in for ExoPlayer r1's data source for any uri (the library can't be had here): http and
 * https go through the given http source, or with the given user agent; files and content uris
 * are opened through the context. A uri without a scheme is a file path.
 */
public final class DefaultUriDataSource implements DataSource {

    private final Context context;
    private final String userAgent;
    private final DataSource httpDataSource;

    /**
     * @param listener transfer listener; nothing here listens, so it is not kept
     */
    public DefaultUriDataSource(Context context, Object listener, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
        this.httpDataSource = null;
    }

    /**
     * @param listener transfer listener; nothing here listens, so it is not kept
     */
    public DefaultUriDataSource(Context context, Object listener, DataSource httpDataSource) {
        this.context = context;
        this.userAgent = null;
        this.httpDataSource = httpDataSource;
    }

    @Override
    public void feed(MediaPlayer player, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            if (httpDataSource != null) {
                httpDataSource.feed(player, uri);
            } else {
                player.setDataSource(context, uri, Collections.singletonMap("User-Agent", userAgent));
            }
        } else if (scheme == null || scheme.isEmpty()) {
            player.setDataSource(uri.getPath());
        } else {
            player.setDataSource(context, uri);
        }
    }
}
