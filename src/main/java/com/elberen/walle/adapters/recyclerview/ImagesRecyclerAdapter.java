/*
 * Shows a cursor of messages as full-size rows, either a zoomable image loaded by Picasso or a
 * video played through one shared ExoPlayer onto that row's SurfaceView. Binding records each
 * video row's SurfaceView by position so handlePlayBack can find it. Switching videos takes two
 * steps: preparePlayer stops a busy player and sets videoPlaybackPending, then the listener's idle
 * state prepares the remembered uri and surface. Player errors schedule a main-thread retry whose
 * delay grows on each attempt. swapCursor rebuilds the url-to-position index read by
 * getPositionForUrl.
 */
package com.elberen.walle.adapters.recyclerview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.mediafriends.adapters.AdvancedCursorAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.elberen.walle.R;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.picasso.transformations.OrientationTransformation;
import com.elberen.walle.singletons.OkHttpManager;
import com.elberen.walle.widgets.TouchImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ImagesRecyclerAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * Row view types returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolderCursor.
     */
    private static final int MEDIA_TYPE_IMAGE = 0;
    private static final int MEDIA_TYPE_VIDEO = 1;

    //256 segments * 64 kb = 16 MB.
    private static final int BUFFER_SEGMENT_COUNT = 256;
    /**
     * Used as the allocator's segment size and, multiplied by BUFFER_SEGMENT_COUNT, as the buffer
     * size handed to the extractor in preparePlayer.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    /**
     * Milliseconds; both the first retry delay after a player error and the step added for each
     * further retry.
     */
    private static final int VIDEO_RETRY_DELAY = 500;

    static final String TAG = ImagesRecyclerAdapter.class.getSimpleName();

    private SparseArray<Target> backgroundTargets = new SparseArray<>(3);
    Callbacks listener;
    /**
     * -1 means nothing has been chosen for playback; binding the last row starts it automatically
     * only while this is -1.
     */
    int currentPositionOfItemToPlay = -1;
    Uri currentUriOfItemToPlay;
    /**
     * Set when preparePlayer had to stop a running player; the idle branch of the listener clears
     * it and prepares the pending video.
     */
    boolean videoPlaybackPending;
    /**
     * Delay before the next error retry: 500, then 1000, then 1500 ms as retries repeat, reset to
     * 500 on idle, ready or ended.
     */
    int exoPlayerRetryInterval = VIDEO_RETRY_DELAY;
    Surface currentSurface;
    private AdvancedCursorAdapter.ViewBinder mViewBinder = null;
    /**
     * Each message adds both its local and its remote media uri as keys to its cursor position;
     * rebuilt in swapCursor.
     */
    private HashMap<String, Integer> urlToPositionMap = new HashMap<>();

    //Video related objects
    ExoPlayer exoPlayer;
    /**
     * Maps adapter position to the SurfaceView last bound there; each single call on the map is
     * synchronized.
     */
    private Map<Integer, SurfaceView> videoViews = Collections.synchronizedMap(new HashMap<Integer, SurfaceView>());

    public ImagesRecyclerAdapter(Cursor cursor) {
        super(cursor);
    }

    @Override
    public int getItemViewType(int position) {
        int type = MEDIA_TYPE_IMAGE;

        Cursor cursor = getCursor();
        // If the cursor cannot reach the position the row is treated as an image. This moves the
        // shared cursor.
        if (cursor.moveToPosition(position)) {
            //Check the message type first
            String mediaType = cursor.getString(cursor.getColumnIndex(WalleContent.Dbmessages.Columns.TYPE
                    .getName()));
            if ("video".equals(mediaType)) {
                type = MEDIA_TYPE_VIDEO;
            }
            else if ("image".equals(mediaType)){
                type = MEDIA_TYPE_IMAGE;
            }
            else {
                //Fall back to the media type column
                mediaType = cursor.getString(cursor.getColumnIndex(WalleContent.Dbmessages.Columns.MEDIA_TYPE
                        .getName()));
                if ("video".equals(mediaType)) {
                    type = MEDIA_TYPE_VIDEO;
                }
                else if ("image".equals(mediaType)){
                    type = MEDIA_TYPE_IMAGE;
                }
            }
        }
        return type;
    }

    @Override
    public void onBindViewHolderCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
        final String url = cursor.getString(cursor.getColumnIndex(WalleContent.Dbmessages.Columns.MEDIA_URL.getName()));
        final String localUri = cursor.getString(cursor.getColumnIndex(WalleContent.Dbmessages.Columns.LOCAL_MEDIA_URI.getName()));
        // A non-null, non-empty local uri wins over the remote url; only the image branch uses
        // this value.
        final String urlToLoad = (localUri != null && !localUri.isEmpty()) ? localUri : url;

        switch (holder.getItemViewType()) {
            case MEDIA_TYPE_VIDEO:
                final ViewHolderVideo holderVideo = (ViewHolderVideo) holder;
                Context context = holderVideo.videoView.getContext();
                Message message = Message.fromCursor(cursor);
                // Video rows play the message's video uri, not urlToLoad.
                Uri uri = Uri.parse(message.getVideoUri());
                holderVideo.root.setBackgroundColor(context.getResources().getColor(android.R.color.black));

                int position = cursor.getPosition();
                // A recycled holder may still be registered under its old position; removing its
                // view first keeps one position per SurfaceView. Example: a view bound at 2 and
                // rebound at 5 ends up only under 5.
                videoViews.values().remove(holderVideo.videoView);
                videoViews.put(position, holderVideo.videoView);
                // Autoplay happens only for the last cursor row and only while no item has been
                // selected.
                if (position == cursor.getCount() - 1 && currentPositionOfItemToPlay == -1) {
                    //Start playback on the last item when nothing has been selected for playing yet.
                    handlePlayBack(position, uri);
                }

                if (mViewBinder != null) {
                    // Rendering the unread indicator is left to the supplied binder; without one
                    // the indicator keeps whatever the layout or recycled row shows.
                    mViewBinder.setViewValue(holderVideo.unreadIndicator, cursor,
                            cursor.getColumnIndex(WalleContent.Dbmessages.Columns.IS_UNREAD.getName()));
                }

                break;
            case MEDIA_TYPE_IMAGE:
            default:
                final ViewHolderImage holderImage = (ViewHolderImage) holder;

                Picasso.with(holderImage.background.getContext())
                        .load(urlToLoad)
                        .transform(new OrientationTransformation(holderImage.background.getContext(), false))
                        .into(holderImage.background);

                // Double tap toggles zoom around the tap point: at exactly zoom 1 it animates to
                // 1.7, at any other zoom back to 1.0.
                holderImage.background.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        return false;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        float x = e.getX();
                        float y = e.getY();
                        float rawX = e.getRawX();
                        float rawY = e.getRawY();

                        Log.v(TAG, "x: " + x + ", y: " + y + ", rawX: " + rawX + ", rawY: " + rawY + ", width: "
                                + holderImage.background.getWidth() + ", height: " + holderImage.background.getHeight());

                        float newX = x / holderImage.background.getWidth();
                        float newY = y / holderImage.background.getHeight();

                        if (holderImage.background.getCurrentZoom() == 1) {
                            holderImage.background.doubleTapAnimation(1.7f, x, y);
                        }
                        else {
                            holderImage.background.doubleTapAnimation(1.0f, x, y);
                        }
                        return false;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {
                        return false;
                    }
                });

                if (mViewBinder != null) {
                    mViewBinder.setViewValue(holderImage.unreadIndicator, cursor,
                            cursor.getColumnIndex(WalleContent.Dbmessages.Columns.IS_UNREAD.getName()));
                }
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        switch (viewType) {
            // default sits with the image case, so an unknown view type inflates an image row.
            default:
            case MEDIA_TYPE_IMAGE:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_image_background, parent, false);
                vh = new ViewHolderImage(view);
                break;
            case MEDIA_TYPE_VIDEO:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_video_background, parent, false);
                vh = new ViewHolderVideo(view);
                break;
        }
        return vh;
    }

    /**
     * Returns null when there is no cursor or the position is out of range; moves the cursor on
     * success.
     */
    public Message getMessageForPosition(int position) {
        Message msg = null;
        Cursor c = getCursor();
        if (c != null && c.moveToPosition(position)) {
            msg = Message.fromCursor(c);
        }
        return msg;
    }

    /**
     * Returns -1 for a url absent from the current cursor.
     */
    public int getPositionForUrl(String url) {
        Integer position = urlToPositionMap.get(url);
        if (position == null) {
            position = -1;
        }
        return position;
    }

    /**
     * Synchronized on the adapter, the same lock the listener's idle and error handlers take, so
     * position, uri and surface change together. A position with no recorded SurfaceView just
     * stops the player and leaves the current selection as it was.
     */
    public synchronized void handlePlayBack(int position, Uri uri) {
        SurfaceView newVideoView = videoViews.get(position);
        if (newVideoView == null) {
            stopVideoPlayback();
            return;
        }

        currentPositionOfItemToPlay = position;
        currentUriOfItemToPlay = uri;
        // Stored so the pending-start and retry paths reuse this surface rather than the one
        // passed at their own call.
        currentSurface = newVideoView.getHolder().getSurface();
        preparePlayer(newVideoView.getContext(), uri, currentSurface);
    }

    final void preparePlayer(final Context context, final Uri uri, final Surface surface) {
        // The first call creates a two-renderer player and attaches the listener once; later calls
        // reuse that player.
        if (exoPlayer == null) {
            exoPlayer = ExoPlayer.Factory.newInstance(2);
            exoPlayer.addListener(new ExoPlayer.Listener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    String text = "playWhenReady=" + playWhenReady + ", playbackState=";
                    switch (playbackState) {
                        case ExoPlayer.STATE_IDLE:
                            exoPlayerRetryInterval = VIDEO_RETRY_DELAY; //reset the retry delay

                            text += "idle";
                            synchronized (ImagesRecyclerAdapter.this) {
                                if (videoPlaybackPending) {
                                    //The player has stopped, go ahead and play the pending video
                                    Log.d(TAG, "Attempting playback on " + currentPositionOfItemToPlay + ", " + String.valueOf(currentUriOfItemToPlay));
                                    videoPlaybackPending = false;
                                    // The player is now idle, so this call skips the stop branch
                                    // and goes on to prepare the latest uri and surface.
                                    preparePlayer(context, currentUriOfItemToPlay, currentSurface);
                                }
                            }
                            break;
                        case ExoPlayer.STATE_BUFFERING:
                            text += "buffering";
                            break;
                        case ExoPlayer.STATE_PREPARING:
                            // The progress bar for the current item is shown while preparing and
                            // hidden once ready.
                            if (listener != null) {
                                listener.showProgressBar(currentPositionOfItemToPlay, true);
                            }
                            text += "preparing";
                            break;
                        case ExoPlayer.STATE_READY:
                            exoPlayerRetryInterval = VIDEO_RETRY_DELAY; //reset the retry delay
                            if (listener != null) {
                                listener.showProgressBar(currentPositionOfItemToPlay, false);
                            }
                            text += "ready";
                            break;
                        case ExoPlayer.STATE_ENDED:
                            exoPlayerRetryInterval = VIDEO_RETRY_DELAY; //reset the retry delay
                            text += "ended";
                            break;
                        default:
                            text += "unknown";
                            break;
                    }
                    Log.v(TAG, text);
                }

                @Override
                public void onPlayWhenReadyCommitted() {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    synchronized (ImagesRecyclerAdapter.this) {
                        Log.e(TAG, "Error in ExoPlayer, re-creating and attempting playback on " + currentPositionOfItemToPlay + ", " + String.valueOf(currentUriOfItemToPlay) + " in " + exoPlayerRetryInterval + " ms");
                        // The position is captured at error time; the delay runs off the main
                        // thread and the retry runs on it.
                        Observable.just(currentPositionOfItemToPlay)
                                .subscribeOn(Schedulers.newThread())
                                .delay(exoPlayerRetryInterval, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(position -> retryPlayback(context, position));
                    }
                }

                void retryPlayback(Context context, Integer position) {
                    // A retry runs only if the same item is still selected, so a stale retry is
                    // dropped. The player is released and nulled so preparePlayer builds a fresh
                    // one.
                    if (currentPositionOfItemToPlay == position) {
                        exoPlayerRetryInterval += VIDEO_RETRY_DELAY;
                        exoPlayer.release();
                        exoPlayer = null;
                        videoPlaybackPending = false;
                        preparePlayer(context, currentUriOfItemToPlay, currentSurface);
                    }
                }
            });
        } else if (exoPlayer.getPlaybackState() != ExoPlayer.STATE_IDLE) {
            Log.d(TAG, "Stopping playback");
            exoPlayer.stop();
            videoPlaybackPending = true;
            return; //Return and wait for the player to finish stopping, and prepare video
        }

        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        // DefaultUriDataSource reads local uris itself and passes network uris to the OkHttp
        // source built on the app's caching client.
        DataSource dataSource = new DefaultUriDataSource(context, null, new OkHttpDataSource(OkHttpManager.getCachingClient(context),
                "Trumpit-Android", null, null, null));
        ExtractorSampleSource extractorSampleSource = new ExtractorSampleSource(uri, dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, 9);
        TrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
                extractorSampleSource, MediaCodecSelector.DEFAULT, MediaCodecVideoTrackRenderer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        TrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(extractorSampleSource, MediaCodecSelector.DEFAULT);

        // Seeking to 0 before prepare makes every newly prepared video start from its beginning.
        exoPlayer.seekTo(0);
        Log.d(TAG, "Starting playback on: " + currentPositionOfItemToPlay + ", " + uri);
        exoPlayer.prepare(videoRenderer, audioRenderer);
        // The surface is sent to the video renderer as a message after prepare; setPlayWhenReady
        // then starts playback once enough is buffered.
        exoPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        exoPlayer.setPlayWhenReady(true);
    }

    public interface Callbacks {
        void showProgressBar(int position, boolean show);
    }

    /**
     * Setting -1 here lets binding the last row start playback automatically again.
     */
    public void setCurrentPositionOfItemToPlay(int currentPositionOfItemToPlay) {
        this.currentPositionOfItemToPlay = currentPositionOfItemToPlay;
    }

    public AdvancedCursorAdapter.ViewBinder getViewBinder() {
        return mViewBinder;
    }

    public void setListener(Callbacks listener) {
        this.listener = listener;
    }

    public void setViewBinder(AdvancedCursorAdapter.ViewBinder viewBinder) {
        this.mViewBinder = viewBinder;
    }

    /**
     * Stops without releasing, so a later handlePlayBack can reuse the player; an already idle
     * player is left as it is.
     */
    public void stopVideoPlayback() {
        if (exoPlayer != null) {
            synchronized (exoPlayer) {
                if (exoPlayer.getPlaybackState() != ExoPlayer.STATE_IDLE) {
                    Log.d(TAG, "Stopping video playback");
                    exoPlayer.stop(); // This will reset the exo player
                }
            }
        }
    }

    /**
     * Frees the player, its codecs and thread for good, when the screen goes away.
     */
    public void releaseVideoPlayback() {
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {

        // The index is rebuilt before super.swapCursor so lookups match the new cursor; a null
        // cursor leaves it empty.
        urlToPositionMap.clear();

        if (newCursor != null && newCursor.moveToFirst()) {

            do {
                Message msg = Message.fromCursor(newCursor);
                // If two rows share a uri the later row wins, e.g. rows 1 and 4 with one remote
                // url map that url to 4.
                urlToPositionMap.put(msg.getLocalUri(), newCursor.getPosition());
                urlToPositionMap.put(msg.getMediaUri(), newCursor.getPosition());
            } while (newCursor.moveToNext());

            // Leaves the new cursor at its first row after the scan.
            newCursor.moveToFirst();
        }

        return super.swapCursor(newCursor);
    }

    public boolean hasCursor() {
        return getCursor() != null;
    }

    /**
     * background and unreadIndicator are filled by ButterKnife.bind; root is the item view itself,
     * whose background the video branch sets.
     */
    public class ViewHolderImage extends RecyclerView.ViewHolder {

        @BindView(R.id.background)
        TouchImageView background;

        @BindView(R.id.unreadMessagesIndicator)
        TextView unreadIndicator;

        View root;

        public ViewHolderImage(View itemView) {
            super(itemView);
            root = itemView;
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Fields are filled by ButterKnife.bind; videoView is what binding registers in videoViews for
     * playback.
     */
    public class ViewHolderVideo extends RecyclerView.ViewHolder {

        @BindView(R.id.videoView)
        SurfaceView videoView;

        @BindView(R.id.progressBar)
        public ProgressBar progressBar;

        @BindView(R.id.unreadMessagesIndicator)
        TextView unreadIndicator;

        View root;

        public ViewHolderVideo(View itemView) {
            super(itemView);
            root = itemView;
            ButterKnife.bind(this, itemView);
        }
    }
}
