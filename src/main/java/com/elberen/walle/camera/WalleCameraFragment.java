package com.elberen.walle.camera;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.elberen.walle.R;
import com.elberen.walle.data.model.Sticker;
import com.elberen.walle.data.provider.tables.DbStickers;
import com.elberen.walle.events.MainPagerScrollEvent;
import com.elberen.walle.utils.FragmentUtils;
import com.elberen.walle.utils.MediaUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The camera page. It previews the chosen camera; a tap on the shutter takes a picture and hands
 * it over upright, together with the stickers picked in the strip above the shutter; holding the
 * shutter records a video until it is let go or MediaUtils.MAX_VIDEO_DURATION has passed, and
 * hands over its Uri. What happens next is up to the listener, which also switches the camera
 * and opens the gallery.
 */
public class WalleCameraFragment extends Fragment implements SurfaceHolder.Callback,
        SmartStickerAdapter.Callbacks {
    private static final String TAG = WalleCameraFragment.class.getSimpleName();

    private static final String ARG_FRONT_FACING = "frontFacing";
    private static final String ARG_SHOW_CONVERSATION_BUTTON = "showConvButton";
    private static final String ARG_LAUNCH_GALLERY = "launchGallery";

    /**
     * The strip offers the stickers of the editor's general sticker bar, where the picked ones
     * are placed.
     */
    private static final String[] STICKER_CATEGORIES = {"wearable", "general", "seasonal"};
    private static final String ACTIVE_STICKERS = DbStickers.Columns.IS_ACTIVE.getName() + " =1 AND "
            + DbStickers.Columns.START_DATE.getName() + " <= DATE('now') AND ("
            + DbStickers.Columns.END_DATE.getName() + " IS NULL OR "
            + DbStickers.Columns.END_DATE.getName() + " > DATE('now'))";

    /**
     * The inbox is the first page of the main screen's pager.
     */
    private static final int PAGE_INBOX = 0;
    /**
     * A preview size whose aspect is this close to the view's is taken at once.
     */
    private static final double PREVIEW_ASPECT_TOLERANCE = 0.1;
    /**
     * Pictures are decoded at a half, a quarter... of their size until their longer side is at
     * most this, which keeps them within the editor's memory budget.
     */
    private static final int MAX_PICTURE_SIDE = 2048;

    private OnFragmentInteractionListener mListener;

    private SurfaceView mPreview;
    private View mShutterButton;
    private View mConversationButton;
    private RecyclerView mStickerStrip;
    private SmartStickerAdapter mStickerAdapter;
    private final Map<Long, Sticker> mSelectedStickers = new LinkedHashMap<>();

    private Camera mCamera;
    private int mCameraId;
    private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    private boolean mSurfaceReady = false;
    private boolean mTakingPicture = false;

    private MediaRecorder mRecorder;
    private File mVideoFile;
    /**
     * True from the moment a recording is handed over until the holder or resetState clears it.
     * The shutter does nothing meanwhile.
     */
    private boolean mHasRecordedVideo = false;

    private final CompositeSubscription mSubscriptions = new CompositeSubscription();

    public static WalleCameraFragment newInstance(boolean frontFacing, boolean showConvButton,
                                                  boolean launchGallery) {
        WalleCameraFragment fragment = new WalleCameraFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FRONT_FACING, frontFacing);
        args.putBoolean(ARG_SHOW_CONVERSATION_BUTTON, showConvButton);
        args.putBoolean(ARG_LAUNCH_GALLERY, launchGallery);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnFragmentInteractionListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fragment the system recreated has no listener set, so it takes its parent.
        if (mListener == null) {
            mListener = FragmentUtils.getParent(this, OnFragmentInteractionListener.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_walle_camera, container, false);

        mPreview = (SurfaceView) root.findViewById(R.id.camera_preview);
        mPreview.getHolder().addCallback(this);

        mShutterButton = root.findViewById(R.id.camera_shutter_button);
        mShutterButton.setOnClickListener(v -> takePicture());
        mShutterButton.setOnLongClickListener(v -> startRecording());
        // Letting go of a held shutter ends its recording; the click and long press still run.
        mShutterButton.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mRecorder != null) {
                stopRecording(true);
            }
            return false;
        });

        root.findViewById(R.id.camera_switch_button).setOnClickListener(v -> {
            if (mRecorder == null && !mTakingPicture) {
                // The camera is let go first, so the new camera page can open the other one.
                releaseCamera();
                if (mListener != null) {
                    mListener.switchCamera(!isFrontFacing());
                }
            }
        });

        root.findViewById(R.id.camera_gallery_button).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.startGalleryChooser();
            }
        });

        mConversationButton = root.findViewById(R.id.camera_conversation_button);
        mConversationButton.setOnClickListener(v ->
                EventBus.getDefault().post(new MainPagerScrollEvent(PAGE_INBOX, true)));
        setConversationIconVisibility(getArguments().getBoolean(ARG_SHOW_CONVERSATION_BUTTON, false));

        mStickerStrip = (RecyclerView) root.findViewById(R.id.camera_sticker_strip);
        mStickerStrip.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asked once: the flag is removed from the arguments, which are kept with the fragment.
        if (getArguments().getBoolean(ARG_LAUNCH_GALLERY, false)) {
            getArguments().remove(ARG_LAUNCH_GALLERY);
            if (mListener != null) {
                mListener.startGalleryChooser();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startCameraSource();
        loadStickers();
    }

    @Override
    public void onPause() {
        // Pictures still being decoded are dropped with their subscriptions.
        mSubscriptions.clear();
        mTakingPicture = false;
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mStickerAdapter != null && mStickerAdapter.getCursor() != null) {
            mStickerAdapter.getCursor().close();
        }
        mStickerAdapter = null;
        mStickerStrip = null;
        mPreview = null;
        mShutterButton = null;
        mConversationButton = null;
        super.onDestroyView();
    }

    /**
     * Opens the camera if it is not open and starts its preview once the preview surface exists.
     * The holder calls this to bring the preview back after an edit.
     */
    public void startCameraSource() {
        if (mPreview == null) {
            return;
        }
        if (mCamera == null) {
            openCamera();
        }
        if (mCamera != null && mSurfaceReady) {
            try {
                mCamera.setPreviewDisplay(mPreview.getHolder());
                mCamera.startPreview();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "could not start the preview", e);
            }
        }
    }

    public void setHasRecordedVideo(boolean hasRecordedVideo) {
        mHasRecordedVideo = hasRecordedVideo;
    }

    /**
     * Forgets the picked stickers and the recording, and drops a recording under way. A handed
     * over video file is kept: it is what was sent.
     */
    public void resetState() {
        mSelectedStickers.clear();
        if (mStickerAdapter != null) {
            mStickerAdapter.notifyDataSetChanged();
        }
        stopRecording(false);
        mHasRecordedVideo = false;
        mVideoFile = null;
    }

    public void setConversationIconVisibility(boolean visible) {
        getArguments().putBoolean(ARG_SHOW_CONVERSATION_BUTTON, visible);
        if (mConversationButton != null) {
            mConversationButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isFrontFacing() {
        return getArguments().getBoolean(ARG_FRONT_FACING, true);
    }

    /**
     * Opens the camera facing the asked way, or the first camera when none does.
     */
    private void openCamera() {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            Log.w(TAG, "this device has no camera");
            return;
        }
        int wanted = isFrontFacing() ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        mCameraId = 0;
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, mCameraInfo);
            if (mCameraInfo.facing == wanted) {
                mCameraId = i;
                break;
            }
        }
        Camera.getCameraInfo(mCameraId, mCameraInfo);
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "the camera is not available", e);
            return;
        }
        configureCamera();
    }

    private void configureCamera() {
        int displayOrientation = displayOrientation();
        mCamera.setDisplayOrientation(displayOrientation);
        try {
            Camera.Parameters params = mCamera.getParameters();
            int width = mPreview.getWidth();
            int height = mPreview.getHeight();
            if (width == 0 || height == 0) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            }
            Camera.Size previewSize = TrumpitCameraUtils.getBestAspectPreviewSize(displayOrientation,
                    width, height, params, PREVIEW_ASPECT_TOLERANCE);
            if (previewSize != null) {
                params.setPreviewSize(previewSize.width, previewSize.height);
            }
            Camera.Size pictureSize = TrumpitCameraUtils.getTrumpitPictureSize(params);
            if (pictureSize != null) {
                params.setPictureSize(pictureSize.width, pictureSize.height);
            }
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCamera.setParameters(params);
        } catch (RuntimeException e) {
            Log.e(TAG, "keeping the camera's own settings", e);
        }
    }

    private void releaseCamera() {
        stopRecording(false);
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * How far the screen is turned from its natural orientation, in degrees.
     */
    private int screenDegrees() {
        switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The preview's turn. A front camera's preview is mirrored, so its turn goes the other way.
     */
    private int displayOrientation() {
        int degrees = screenDegrees();
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (mCameraInfo.orientation + degrees) % 360) % 360;
        }
        return (mCameraInfo.orientation - degrees + 360) % 360;
    }

    /**
     * Clockwise degrees that turn the camera's own picture upright on the screen as it is held.
     */
    private int pictureRotation() {
        int degrees = screenDegrees();
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (mCameraInfo.orientation + degrees) % 360;
        }
        return (mCameraInfo.orientation - degrees + 360) % 360;
    }

    private void takePicture() {
        if (mCamera == null || mTakingPicture || mRecorder != null || mHasRecordedVideo) {
            return;
        }
        mTakingPicture = true;
        try {
            mCamera.takePicture(null, null, (data, camera) -> onPictureTaken(data));
        } catch (RuntimeException e) {
            mTakingPicture = false;
            Log.e(TAG, "could not take a picture", e);
        }
    }

    /**
     * Turns the JPEG upright off the main thread, then hands it over with a copy of the picked
     * stickers. A front camera's picture is also mirrored, so it looks as its preview did.
     */
    private void onPictureTaken(byte[] jpeg) {
        final int rotation = pictureRotation();
        final boolean mirror = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        final Map<Long, Sticker> stickers = new HashMap<>(mSelectedStickers);
        mSubscriptions.add(Observable.defer(() -> Observable.just(uprightBitmap(jpeg, rotation, mirror)))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    mTakingPicture = false;
                    if (bitmap == null) {
                        Log.e(TAG, "the camera gave no picture");
                        startCameraSource();
                    } else if (mListener != null) {
                        mListener.cameraPicSuccess(bitmap, stickers);
                    }
                }, throwable -> {
                    mTakingPicture = false;
                    Log.e(TAG, "could not read the picture", throwable);
                    startCameraSource();
                }));
    }

    /**
     * The decoded JPEG turned clockwise by rotation and, when asked, mirrored left to right; null
     * when the data is not a picture.
     */
    private static Bitmap uprightBitmap(byte[] jpeg, int rotation, boolean mirror) {
        if (jpeg == null || jpeg.length == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_PICTURE_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap raw = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (raw == null || (rotation == 0 && !mirror)) {
            return raw;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        Bitmap upright = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
        if (upright != raw) {
            raw.recycle();
        }
        return upright;
    }

    /**
     * Starts recording into a new video file; returns whether it started. The recording stops
     * by itself after MediaUtils.MAX_VIDEO_DURATION.
     */
    private boolean startRecording() {
        if (mCamera == null || mRecorder != null || mTakingPicture || mHasRecordedVideo) {
            return false;
        }
        mVideoFile = MediaUtils.createVideoFile(getActivity());
        MediaRecorder recorder = new MediaRecorder();
        try {
            mCamera.unlock();
            recorder.setCamera(mCamera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH));
            recorder.setOutputFile(mVideoFile.getPath());
            recorder.setMaxDuration(MediaUtils.MAX_VIDEO_DURATION);
            recorder.setOrientationHint(pictureRotation());
            recorder.setPreviewDisplay(mPreview.getHolder().getSurface());
            recorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording(true);
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "could not record", e);
            recorder.release();
            mCamera.lock();
            mVideoFile.delete();
            mVideoFile = null;
            return false;
        }
        mRecorder = recorder;
        mShutterButton.setSelected(true);
        return true;
    }

    /**
     * Ends the recording under way, if any. A kept recording is handed over; a dropped one, or
     * one too short to hold a frame (MediaRecorder.stop then throws), is deleted.
     */
    private void stopRecording(boolean keep) {
        if (mRecorder == null) {
            return;
        }
        MediaRecorder recorder = mRecorder;
        mRecorder = null;
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            recorded = false;
        }
        recorder.release();
        mCamera.lock();
        if (mShutterButton != null) {
            mShutterButton.setSelected(false);
        }
        if (keep && recorded) {
            mHasRecordedVideo = true;
            if (mListener != null) {
                mListener.onVideoRecorded(Uri.fromFile(mVideoFile));
            }
        } else {
            mVideoFile.delete();
            mVideoFile = null;
        }
    }

    private void loadStickers() {
        mSubscriptions.add(Sticker.getCursor(getActivity(), STICKER_CATEGORIES, ACTIVE_STICKERS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showStickers,
                        throwable -> Log.e(TAG, throwable.getLocalizedMessage(), throwable)));
    }

    private void showStickers(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        if (mStickerStrip == null) {
            cursor.close();
        } else if (mStickerAdapter == null) {
            mStickerAdapter = new SmartStickerAdapter(cursor, getActivity());
            mStickerAdapter.setStickerListener(this);
            mStickerStrip.setAdapter(mStickerAdapter);
        } else {
            mStickerAdapter.changeCursor(cursor);
        }
    }

    @Override
    public Map<Long, Sticker> getSelectedStickers() {
        return mSelectedStickers;
    }

    @Override
    public boolean toggleSticker(Sticker aSticker) {
        if (mSelectedStickers.containsKey(aSticker.getId())) {
            mSelectedStickers.remove(aSticker.getId());
            return false;
        }
        mSelectedStickers.put(aSticker.getId(), aSticker);
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startCameraSource();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    public interface OnFragmentInteractionListener {
        /**
         * An upright picture was taken; stickers holds the ones picked for it, by id.
         */
        void cameraPicSuccess(Bitmap bitmap, Map<Long, Sticker> stickers);

        void onVideoRecorded(Uri uri);

        /**
         * The user asked for the other camera; isFrontFacing tells which one that is.
         */
        void switchCamera(boolean isFrontFacing);

        void startGalleryChooser();
    }
}
