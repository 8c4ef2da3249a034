package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

/**
 * Stand-in for ExoPlayer r1's extractor source (the library can't be had here): the media at a
 * uri, read through a data source. MediaPlayer demuxes and buffers it itself, so the allocator and
 * buffer sizes are not needed.
 */
public final class ExtractorSampleSource {

    private final Uri uri;
    private final DataSource dataSource;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize,
                                 int minLoadableRetryCount) {
        this(uri, dataSource, allocator, requestedBufferSize);
    }

    public Uri getUri() {
        return uri;
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
