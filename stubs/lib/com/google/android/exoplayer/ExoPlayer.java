package com.google.android.exoplayer;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the player of ExoPlayer r1, which can't be had here. A player is a renderer, so
 * this one hands the prepared source to android.media.MediaPlayer, which decodes it and draws on
 * the surface sent to the video renderer.
 *
 * Listeners hear of the states in the order PREPARING, BUFFERING, READY and ENDED, on the thread
 * that made the player. Every report is posted there in turn, so the IDLE that follows stop()
 * arrives after stop() has returned; getPlaybackState() tells the new state at once. A failed
 * source goes to onPlayerError and leaves the player idle.
 */
public final class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {

        private Factory() {
        }

        /**
         * @param rendererCount how many renderers prepare() will get; MediaPlayer plays the video
         *                      and its sound together, so the count is not needed
         */
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayer();
        }
    }

    private final Handler eventHandler;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private boolean released;

    /**
     * Plays the source of the last prepare(); null while idle.
     */
    private MediaPlayer mediaPlayer;
    private boolean mediaPlayerPrepared;
    private MediaCodecVideoTrackRenderer videoRenderer;

    private ExoPlayer() {
        Looper looper = Looper.myLooper();
        eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * Starts loading the renderers' source, replacing what was prepared before. The video
     * renderer's surface (sendMessage) may come before or after.
     */
    public void prepare(TrackRenderer... renderers) {
        if (released) {
            return;
        }
        releaseMediaPlayer();
        videoRenderer = null;
        ExtractorSampleSource source = null;
        boolean hasAudio = false;
        for (TrackRenderer renderer : renderers) {
            if (renderer instanceof MediaCodecVideoTrackRenderer) {
                videoRenderer = (MediaCodecVideoTrackRenderer) renderer;
                source = videoRenderer.getSource();
            } else if (renderer instanceof MediaCodecAudioTrackRenderer) {
                hasAudio = true;
                if (source == null) {
                    source = ((MediaCodecAudioTrackRenderer) renderer).getSource();
                }
            }
        }
        setState(STATE_PREPARING);
        if (source == null) {
            fail(new IOException("No renderer has a source to play"));
            return;
        }

        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        final boolean muted = !hasAudio;
        player.setOnPreparedListener(mp -> {
            if (mp == mediaPlayer) {
                onMediaPlayerPrepared(mp, muted);
            }
        });
        player.setOnCompletionListener(mp -> {
            if (mp == mediaPlayer) {
                setState(STATE_ENDED);
            }
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (mp == mediaPlayer) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    setState(STATE_BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    setState(STATE_READY);
                }
            }
            return false;
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp == mediaPlayer) {
                fail(new IOException("MediaPlayer error " + what + ", " + extra));
            }
            // Handled here, so MediaPlayer does not report a completion as well.
            return true;
        });
        try {
            source.getDataSource().feed(player, source.getUri());
            applySurface();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    /**
     * Delivers a message to a renderer; MSG_SET_SURFACE gives the video renderer the surface to
     * draw on.
     */
    public void sendMessage(TrackRenderer target, int messageType, Object message) {
        target.handleMessage(messageType, message);
        if (target == videoRenderer && mediaPlayer != null) {
            try {
                applySurface();
            } catch (RuntimeException e) {
                fail(e);
            }
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady || released) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (mediaPlayer != null && mediaPlayerPrepared) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        setState(playbackState);
        eventHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayWhenReadyCommitted();
            }
        });
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        if (mediaPlayer != null && mediaPlayerPrepared) {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    /**
     * Stops playback and drops the source; the player can be prepared again. The IDLE report is
     * posted, not sent from inside this call.
     */
    public void stop() {
        releaseMediaPlayer();
        if (playbackState != STATE_IDLE) {
            setState(STATE_IDLE);
        }
    }

    /**
     * Frees the player for good: nothing is reported any more, including reports not yet
     * delivered.
     */
    public void release() {
        released = true;
        releaseMediaPlayer();
        playbackState = STATE_IDLE;
        eventHandler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    private void onMediaPlayerPrepared(MediaPlayer mp, boolean muted) {
        mediaPlayerPrepared = true;
        setState(STATE_BUFFERING);
        try {
            if (videoRenderer != null) {
                mp.setVideoScalingMode(videoRenderer.getVideoScalingMode());
            }
            if (muted) {
                mp.setVolume(0f, 0f);
            }
            if (positionMs > 0) {
                mp.seekTo((int) positionMs);
            }
            if (playWhenReady) {
                mp.start();
            }
        } catch (RuntimeException e) {
            fail(e);
            return;
        }
        setState(STATE_READY);
    }

    private void applySurface() {
        Surface surface = videoRenderer != null ? videoRenderer.getSurface() : null;
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            mediaPlayerPrepared = false;
            player.release();
        }
    }

    /**
     * Records the state now and posts its report behind the ones before it.
     */
    private void setState(final int state) {
        playbackState = state;
        final boolean reportedPlayWhenReady = playWhenReady;
        eventHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerStateChanged(reportedPlayWhenReady, state);
            }
        });
    }

    /**
     * The player goes idle without an IDLE report; the error says why.
     */
    private void fail(Exception cause) {
        releaseMediaPlayer();
        playbackState = STATE_IDLE;
        final ExoPlaybackException error = new ExoPlaybackException(cause);
        eventHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onPlayerError(error);
            }
        });
    }
}
