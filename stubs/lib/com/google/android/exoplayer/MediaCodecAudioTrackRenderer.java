package com.google.android.exoplayer;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

/**
 * Stand-in for ExoPlayer r1's audio renderer (the library can't be had here). MediaPlayer plays
 * the sound along with the picture; a player prepared without this renderer is muted.
 */
public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    private final ExtractorSampleSource source;

    public MediaCodecAudioTrackRenderer(ExtractorSampleSource source, MediaCodecSelector mediaCodecSelector) {
        this.source = source;
    }

    ExtractorSampleSource getSource() {
        return source;
    }
}
