package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

/**
 * Stand-in for ExoPlayer r1's video renderer (the library can't be had here): holds the source
 * to show, the surface to draw on and the scaling mode, which the ExoPlayer stand-in hands to
 * MediaPlayer.
 */
public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    /**
     * Message whose object is the Surface to draw on.
     */
    public static final int MSG_SET_SURFACE = 1;

    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;

    private final ExtractorSampleSource source;
    private final int videoScalingMode;
    private Surface surface;

    /**
     * @param videoScalingMode one of MediaCodec's (and MediaPlayer's) VIDEO_SCALING_MODE_ values
     */
    public MediaCodecVideoTrackRenderer(Context context, ExtractorSampleSource source,
                                        MediaCodecSelector mediaCodecSelector, int videoScalingMode) {
        this.source = source;
        this.videoScalingMode = videoScalingMode;
    }

    @Override
    void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
        }
    }

    ExtractorSampleSource getSource() {
        return source;
    }

    int getVideoScalingMode() {
        return videoScalingMode;
    }

    Surface getSurface() {
        return surface;
    }
}
