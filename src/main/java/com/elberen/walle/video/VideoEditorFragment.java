/*
 * Plays a video from a Uri passed in the fragment arguments on a TextureView, and reports it back
 * as an attachment through an editor callback when the send button is tapped. The Uri is read in
 * onCreate and the views are bound in onCreateView. The player is built only once the texture's
 * surface exists, and it is released when that surface is destroyed. Callbacks come from
 * setCallbacks or, failing that, from a parent found on attach.
 */
package com.elberen.walle.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.jakewharton.rxbinding.view.RxView;
import com.elberen.walle.ButterFragment;
import com.elberen.walle.R;
import com.elberen.walle.data.model.Attachment;
import com.elberen.walle.image_editor.ImageEditorFragment;
import com.elberen.walle.utils.FragmentUtils;
import com.elberen.walle.widgets.TintableImageButton;

import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;

public class VideoEditorFragment extends ButterFragment {
    private static final String TAG = VideoEditorFragment.class.getName();
    // Arg keys
    private static final String ARG_URI = "uri";

    private static final int BUFFER_SEGMENT_COUNT = 256;

    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;

    /**
     * Read from the arguments in onCreate and null when there are none; it is then passed as is to
     * both the attachment and the player.
     */
    private Uri uri;

    /**
     * Public and also settable through setCallbacks; onAttach looks up a parent only while this is
     * still null, so a value set before attaching takes precedence.
     */
    public ImageEditorFragment.OnEditorAction callbacks;

    @BindView(R.id.sendVideo) TintableImageButton sendVideoBtn;
    @BindView(R.id.videoView) TextureView videoView;

    private ExoPlayer exoPlayer;

    public VideoEditorFragment(){}

    /**
     * The Uri goes into the argument bundle rather than a field, so the system keeps it when it
     * recreates the fragment.
     */
    public static VideoEditorFragment newInstance(Uri uri) {
        VideoEditorFragment fragment = new VideoEditorFragment();
        Bundle args = new Bundle();

        args.putParcelable(ARG_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callbacks == null) {
            // Fall back to a parent implementing the callbacks.
            callbacks = FragmentUtils.getParent(this, ImageEditorFragment.OnEditorAction.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.uri = getArguments().getParcelable(ARG_URI);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_editor, container, false);

        // Binding must come before the click and surface setup below, which use sendVideoBtn and
        // videoView.
        setUnbinder(ButterKnife.bind(this, rootView));
        RxView.clicks(sendVideoBtn)
                .throttleFirst(3000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(empty -> {
                    if(callbacks != null){
                        callbacks.onEditorFinished(new Attachment("video", uri));
                    }
                });
        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Playback starts only here, once the TextureView has a surface to draw into; each
                // time this fires, the texture is wrapped in a new Surface and a new player is
                // built.
                preparePlayer(uri, new Surface(surface));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (exoPlayer != null) {
                    // Releasing the player frees its codecs; returning true lets the TextureView
                    // release the SurfaceTexture itself.
                    exoPlayer.release();
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        return rootView;
    }

    private void preparePlayer(Uri uri, Surface surface){
        Context context = getActivity();
        // Memory is handed out in 64 KiB segments, and the sample source's buffer limit is 256
        // such segments: 256 × 65536 bytes = 16 MiB.
        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        // The null listener means no transfer events are reported; the third argument is the user
        // agent string sent with requests.
        DataSource dataSource = new DefaultUriDataSource(context, null, "Trumpit-Android");
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator,
                BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);
        TrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context, sampleSource, MediaCodecSelector.DEFAULT,
                MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        TrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);

        // Build the ExoPlayer and start playback.
        exoPlayer = ExoPlayer.Factory.newInstance(2);
        // The renderer count given to newInstance must match the two renderers passed here.
        exoPlayer.prepare(videoRenderer, audioRenderer);

        // The video renderer receives its output surface only through this message, which is sent
        // after prepare.
        exoPlayer.sendMessage(videoRenderer,
                MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
                surface);

        // Playback begins as soon as enough data is buffered, without any user action.
        exoPlayer.setPlayWhenReady(true);
    }

    public void setCallbacks(ImageEditorFragment.OnEditorAction callbacks) {
        this.callbacks = callbacks;
    }

}
