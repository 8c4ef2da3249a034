/*
 * A fragment that shows one image and lets the user draw on it, add text, place stickers and
 * emoji, cycle through filters, and send the result. The image comes either from setBitmap
 * (camera) or from a URI argument loaded with Picasso. postViewCreated, posted after inflation,
 * hands it to TrumpitBitmapFilters together with the view size. That object is created with this
 * fragment as its callback. Its onSizeChangeComplete shows the image on the WhiteBoard, runs face
 * detection, and passes the faces and the trash drop zone to both sticker bars. Sticker cursors
 * come from the database through Rx chains kept in compositeSubscription, which onStop disposes
 * and onStart recreates. onClickSend paints every tagged overlay onto the WhiteBoard and passes a
 * copy to the OnEditorAction callback.
 */
package com.elberen.walle.image_editor;

import android.app.Activity;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.elberen.walle.ButterFragment;
import com.elberen.walle.R;
import com.elberen.walle.adapters.binders.ConversationsViewBinder;
import com.elberen.walle.analytics.LocalyticsUtils;
import com.elberen.walle.data.model.Attachment;
import com.elberen.walle.data.model.Conversation;
import com.elberen.walle.data.model.Sticker;
import com.elberen.walle.data.provider.tables.DbStickers;
import com.elberen.walle.image_editor.stickers.OnStickerAddListener;
import com.elberen.walle.image_editor.stickers.StickerRecyclerAdapter;
import com.elberen.walle.picasso.transformations.OrientationTransformation;
import com.elberen.walle.singletons.TrumpitRequestManager;
import com.elberen.walle.utils.AddressBookUtils;
import com.elberen.walle.utils.ConversationUtils;
import com.elberen.walle.utils.DiskUtils;
import com.elberen.walle.utils.UiUtils;
import com.elberen.walle.widgets.SoftKeyboard;
import com.elberen.walle.widgets.TintableImageButton;
import com.elberen.walle.widgets.WhiteBoard;

import hugo.weaving.DebugLog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class ImageEditorFragment extends ButterFragment implements WhiteBoard.OnDrawCallback,
        ColorSelectorToolbar.OnColorSelectedCallback, OnStickerAddListener, TrumpitBitmapFilters.OnFilterReadyCallback, OnTrashCanEvent{


    /**
     * Attaches an empty bundle so that later getArguments calls, such as setStickersOnLaunch and
     * postViewCreated, have a bundle to write to and read from.
     */
    @DebugLog
    public static ImageEditorFragment newInstance() {
        ImageEditorFragment f = new ImageEditorFragment();
        f.setArguments(new Bundle());
        return f;
    }

    /**
     * The conversation id is stored only when non-null. setGroupTitle later reads it back and
     * parses it with Long.valueOf.
     */
    @DebugLog
    public static ImageEditorFragment newInstance(String imageUri, String conversationId) {
        ImageEditorFragment frag = new ImageEditorFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_IMAGE_URI, imageUri);
        if(conversationId != null){
            bundle.putString(KEY_CONVERSATION_ID, conversationId);
        }
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Must be called before the posted postViewCreated runs. mFromCamera makes that method use
     * this bitmap and skip the URI argument.
     */
    public void setBitmap(Bitmap bitmap) {
        this.mFromCamera = true;
        this.mOriginalBitmap = bitmap;
    }

    /**
     * The flag lives in the arguments bundle. onActivityCreated acts on it only on a fresh start,
     * when there is no saved state.
     */
    public void setStickersOnLaunch(boolean openStickersOnLaunch){
        getArguments().putBoolean(KEY_OPEN_STICKERS_ON_LAUNCH, openStickersOnLaunch);
    }

    public boolean isOpenStickersOnLaunch(){
        return getArguments().getBoolean(KEY_OPEN_STICKERS_ON_LAUNCH,false);
    }

    final static private String TAG = ImageEditorFragment.class.getSimpleName();
    private static final String KEY_IMAGE_URI = "it.trump.imageUri";
    private static final String KEY_CONVERSATION_ID = "conversationId";
    private static final String KEY_OPEN_STICKERS_ON_LAUNCH = "keyOpenStickersOnLaunch";
    private static final String EXTRA_VIEW_TAG = "extraViewTag";
    final static private int FADE_ANIMATION_TIME = 350;
    /**
     * Built in onCreate and released in onDestroy. It is used on the UI thread inside
     * onSizeChangeComplete.
     */
    private FaceDetector detector;
    /**
     * Landmarks of the first detected face only. If a later detection finds no face, the earlier
     * list is kept.
     */
    private List<Landmark> landmarks;
    private SparseArray<Face> faces;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.editor_sticker_recyclerview)
    protected RecyclerView mStickerBarGeneral;

    @BindView(R.id.editor_emoji_recyclerview)
    protected RecyclerView mEmoji;

    @BindView(R.id.editor_whiteboard)
    protected WhiteBoard mWhiteBoard;

    @BindView(R.id.displayImage_draw_button)
    protected TintableImageButton mDrawButton;

    @BindView(R.id.displayImage_text_button)
    protected TintableImageButton mTextAddButton;

    @BindView(R.id.displayImage_reset_button)
    protected TintableImageButton mResetButton;

    @BindView(R.id.displayImage_trash_button)
    protected TintableImageButton mTrashButton;

    @BindView(R.id.displayImage_next_button)
    protected TintableImageButton mSendButton;

    @BindView(R.id.displayImage_filters_button)
    protected TintableImageButton mFiltersButton;

    @BindView(R.id.displayImage_sticker_button)
    protected TintableImageButton mStickerButton;

    @BindView(R.id.displayImage_trumpit_button)
    protected TintableImageButton mTrumpitButton;

    @BindView(R.id.filter_black_screen)
    protected View mBlackScreen;

    @BindView(R.id.editor_color_toolbar)
    protected ColorSelectorToolbar mColorSelectorToolbar;

    @BindView(R.id.displayImage_progressBar)
    protected ProgressBar mProgressBar;

    @BindView(R.id.filter_editText)
    protected EditText mEditText;

    /**
     * Accumulated retry delay in hideTrashCanAnimation. It is reset to 0 only when the fade-out
     * actually starts.
     */
    private long mRepeatedTime;
    /**
     * Duration of the last fade-out. It bounds how long hideTrashCanAnimation keeps retrying.
     */
    private long mMaxRepeatTime;

    @BindView(R.id.imageEditor_stickerContainerFrameLayout)
    protected FrameLayout stickerContainer;

    private TrumpitBitmapFilters mTrumpitBitmapFilters;
    private Bitmap mOriginalBitmap;

    private Handler mHandler;

    /**
     * The draw button, captured on the first onClickDraw. Until then it is null, which is why most
     * retint calls check it first.
     */
    private ImageButton mPenButton;

    /**
     * Kept in a field because Picasso holds a Target only weakly; without this reference the
     * target could be collected before the load completes.
     */
    private LoadBitmapTarget target;

    private View mRoot;

    private AnimationSet mActivateTrashCan;
    private AnimationSet mDeactivateTrashCan;
    private StickerBars mStickerBars;
    private EditTextManager mEditTextManager;
    private OnEditorAction mEditorCallbacks;
    private UiUtils.DropZone mDropZone;
    private Vibrator mVibrator;
    private Subscription subEmojis;
    private Subscription subStickers;
    /**
     * Collects the Rx subscriptions. onStop unsubscribes it and sets it to null, and onStart
     * creates a new one, because an unsubscribed CompositeSubscription immediately unsubscribes
     * anything added to it.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    /**
     * Public and set from outside. When non-null, onSizeChangeComplete adds these to the general
     * sticker bar's adapter.
     */
    public Map<Long,Sticker> previewStickers;
    private Subscription subscriptionSticker;
    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;
    /**
     * Shared placeholder with 11 rows, built on the first empty query. getStickers skips closing
     * it, since either bar's adapter may be holding it.
     */
    private MatrixCursor fakeStickerCursor = null;
    /**
     * True only after setBitmap. It chooses the camera path in postViewCreated and makes
     * onClickSend treat the image as new.
     */
    private boolean mFromCamera = false;
    private Animation mFadeAnimation = UiUtils.fadeAnimation(FADE_ANIMATION_TIME, 0f, 1.0f);

    /* Grouped Views that can be hidden and revealed simultaneously*/
    private UiUtils.GroupedViewChanges mGroupedViewChanges;

    /**
     * Root view size taken in postViewCreated, or the display size if the root had not been
     * measured. Used to size the image and to centre stickers.
     */
    private int mHeight = 0;
    private int mWidth = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracking is off because single still images are analysed, and all landmarks are
        // requested because the sticker adapters receive the landmark list.
        detector = new FaceDetector.Builder(getActivity())
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .build();

    }

    /**
     * Order matters here: ButterKnife.bind must run before StickerBars, whose constructor and
     * array initialiser read the bound RecyclerViews, and before EditTextManager, which needs
     * mRoot.
     */
    @Override
    @DebugLog
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        mRoot = inflater.inflate(R.layout.fragment_image_editor, container, false);
        setUnbinder(ButterKnife.bind(this, mRoot));

        /* Load Editor Sticker Bar */
        mStickerBars = new StickerBars();
        // The first creation can load here because compositeSubscription starts non-null. On a
        // view rebuilt after onStop it is still null at this point, so the bars are filled later
        // by getStickers on resume.
        mStickerBars.update();

        mHandler = new Handler();

        mColorSelectorToolbar.setOnColorSelectedCallback(this);

        mEditTextManager = new EditTextManager();

        mWhiteBoard.setOnDrawCallack(this);

        // Makes the window resize rather than pan when the soft keyboard opens during text entry.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The seven action buttons are grouped so text entry can hide them all at once and
        // finalizing or reset can show them all again.
        mGroupedViewChanges = UiUtils.GroupedViewChanges.newInstance(mTrashButton, mFiltersButton, mStickerButton,
                mTrumpitButton, mSendButton, mTextAddButton, mDrawButton);

        // defer initializing almost everything else until the root view has been posted
        mRoot.post(this::postViewCreated);
        return mRoot;
    }

    /**
     * Returns null when the fragment was created without a conversation id.
     */
    private String getConversationId() {
        return getArguments().getString(KEY_CONVERSATION_ID);
    }

    /**
     * A new sync starts only when no live one exists. onStop unsubscribes it through
     * compositeSubscription, so every resume after a stop starts a fresh sync. The cursor emitted
     * by the sync chain is closed unused; update() queries both bars again.
     */
    private void getStickers() {
        // Runs the sticker sync and then reloads all four categories from the database; the sync's
        // own emission only triggers that reload.
        if(subscriptionSticker == null || subscriptionSticker.isUnsubscribed()){
            subscriptionSticker = TrumpitRequestManager.getInstance(getActivity()).syncStickers(false, false)
                    .flatMap(sticker -> loadStickersFromDB((
                            new String[]{"wearable", "general", "seasonal", "emojis"})))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(cursor -> {
                        if (cursor != null && cursor != fakeStickerCursor) cursor.close();
                        mStickerBars.update();
                    }, throwable -> {
                        Log.e(TAG, throwable.getLocalizedMessage(), throwable);
                    }, () -> {
                        Log.d(TAG,"Stickers downloaded");
                    });
        }


        // Only a still-live subscription is added, so a chain that already finished is not tracked
        // and the next resume can start another one.
        if(subscriptionSticker != null && !subscriptionSticker.isUnsubscribed()){
            compositeSubscription.add(subscriptionSticker);
        }

    }

    /**
     * The selection keeps active stickers whose start date is not after today and whose end date
     * is missing or later than today, compared against SQLite DATE('now'). A query with rows is
     * passed through. A null or empty result is closed and replaced by the shared placeholder,
     * whose _id values are 0 to 10, so each bar still receives a cursor.
     */
    private Observable<Cursor> loadStickersFromDB(String[] categories) {
        Observable<Cursor> observable = Sticker.getCursor(getContext(), categories,
                DbStickers.Columns.IS_ACTIVE.getName() + " =1 AND " + DbStickers.Columns.START_DATE.getName() + " <= DATE('now') AND ("
                        + DbStickers.Columns.END_DATE.getName() + " IS NULL OR " + DbStickers.Columns.END_DATE.getName() + " > DATE('now'))")
                .flatMap(cursor -> {
                    Observable observable1;
                    if (cursor != null && cursor.getCount() > 0) {
                        observable1 = Observable.just(cursor);
                    } else {
                        if (cursor != null) cursor.close();
                        // Built lazily on the first empty result and reused for every later empty
                        // result, by both bars.
                        if (fakeStickerCursor == null) {
                            String[] columnNames = {DbStickers.Columns._ID.getName()};
                            fakeStickerCursor = new MatrixCursor(columnNames);
                            fakeStickerCursor.addRow(new String[]{"0"});
                            fakeStickerCursor.addRow(new String[]{"1"});
                            fakeStickerCursor.addRow(new String[]{"2"});
                            fakeStickerCursor.addRow(new String[]{"3"});
                            fakeStickerCursor.addRow(new String[]{"4"});
                            fakeStickerCursor.addRow(new String[]{"5"});
                            fakeStickerCursor.addRow(new String[]{"6"});
                            fakeStickerCursor.addRow(new String[]{"7"});
                            fakeStickerCursor.addRow(new String[]{"8"});
                            fakeStickerCursor.addRow(new String[]{"9"});
                            fakeStickerCursor.addRow(new String[]{"10"});
                        }

                        observable1 = Observable.just(fakeStickerCursor);
                    }

                    return observable1;
                });
        return observable;
    }

    /**
     * Runs from mRoot.post after the first layout pass, so the root normally has its measured
     * size. If the views were unbound before the post ran, mTrashButton is null, and the editor
     * reports cancellation instead of loading.
     */
    final void postViewCreated() {
        Log.v(TAG, "editorInitRunnable");
        if (mRoot == null || mTrashButton == null) {
            Log.e(TAG, "error loading root and/or views");
            if (mEditorCallbacks != null) {
                mEditorCallbacks.onEditCancelled();
            }
            return;
        }
        mHeight = mRoot.getHeight();
        mWidth = mRoot.getWidth();

        // Example: if layout has not happened yet, both values are 0, and a 1080x1920 display
        // gives mWidth 1080 and mHeight 1920.
        if (mHeight == 0 || mWidth == 0) {
            loadWindowDimensions();
        }

        Log.v(TAG, "init");

        // Created once and kept for the fragment's life. The activity is wrapped in a
        // WeakReference so the filters do not keep a destroyed activity reachable.
        if (getActivity() != null && mTrumpitBitmapFilters == null) {
            mTrumpitBitmapFilters = new TrumpitBitmapFilters(
                    new WeakReference<Activity>(getActivity()), this);
        }

        if (mFromCamera) {
            if (mOriginalBitmap != null && !mOriginalBitmap.isRecycled()) {

                // The camera bitmap is already in memory, so the spinner is hidden at once.
                if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);

                mTrumpitBitmapFilters.checkSizeAndSetup(mOriginalBitmap, mHeight, mWidth);
                // Clears any recorded gallery URI, consistent with onClickSend always treating
                // camera images as new.
                DiskUtils.RedundantSaveCheck.clearHistoryToSaveCopy(getActivity());
            } else {
                Log.e(TAG, "bitmap is not available");
                mEditorCallbacks.onEditCancelled();
            }

        } else {

            Log.v(TAG, "init --> Not coming from camera");

            Bundle bundle = getArguments();
            if (bundle != null) {
                // The empty default sends a missing key down the same error path as an empty URI.
                String imageUri = bundle.getString(KEY_IMAGE_URI, "");

                if (imageUri != null && !imageUri.isEmpty()) {

                    Uri uri = Uri.parse(imageUri);

                    target = new LoadBitmapTarget(mHeight, mWidth);
                    Picasso.with(getActivity())
                            .load(uri)
                            .into(target);
                    // Records the gallery URI, so that an unedited send leaves the record in place
                    // (see galleryImageIsEdited).
                    DiskUtils.RedundantSaveCheck.setImageUri(getActivity(), imageUri);
                } else {
                    Log.e(TAG, "No Bitmap or Uri");
                    mEditorCallbacks.onEditCancelled();
                }
            } else {
                Log.e(TAG, "init --> Not coming from camera, but Bundle was null");
            }
        }
    }

    private void loadWindowDimensions(){
        // Falls back to the display size when the root view has no measured size yet.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mWidth = size.x;
        mHeight = size.y;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Drawable homeAsUpIcon = ((AppCompatActivity) getActivity()).getDrawerToggleDelegate().getThemeUpIndicator();
        // SRC_IN keeps the arrow's shape and fills it with the given colour.
        homeAsUpIcon.setColorFilter(-1, PorterDuff.Mode.SRC_IN);

        toolbar.setNavigationIcon(homeAsUpIcon);
        toolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());

        setGroupTitle();

        // Opening only when there is no saved state stops a restore from toggling the bar closed,
        // because onClickOpenStickerToolbar is a toggle.
        if(savedInstanceState == null && isOpenStickersOnLaunch()) onClickOpenStickerToolbar();

        // Both wiggle animations are built once here and reused by onTrashCanHover and
        // onTrashCanDeactivate.
        UiUtils.TrashCanAnimations mTrashAnim = new UiUtils.TrashCanAnimations();
        mActivateTrashCan = mTrashAnim.getScaleWiggleAnimation(getActivity(), true);
        mDeactivateTrashCan = mTrashAnim.getScaleWiggleAnimation(getActivity(), false);
    }



    @Override
    public void onStart() {
        super.onStart();
        // Recreates the composite that onStop disposed of, before onResume adds the sticker sync
        // to it.
        if(compositeSubscription == null) {
            compositeSubscription = new CompositeSubscription();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume after a stop starts a new sticker sync, because onStop has cancelled the
        // previous one.
        getStickers();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the keyboard so it is not left open while the fragment is stopped.
        if(mEditTextManager != null) {
            mEditTextManager.hideKeyboard();
        }

        // Unsubscribing cancels the sticker sync, the database loads, and the title lookup that
        // are still pending. Nulling it tells onStart to build a fresh one.
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
            compositeSubscription = null;
        }

    }

    @Override
    public void onDestroyView() {
        // Children are removed before super so the inflated hierarchy is detached from mRoot,
        // which stays referenced by this fragment.
        if (mRoot != null && mRoot instanceof ViewGroup) {
            ((ViewGroup) mRoot).removeAllViews();
        }

        if (mTrumpitBitmapFilters != null) {
            // Lets the filter object release what it holds once the view is gone.
            mTrumpitBitmapFilters.close();
        }

        DiskUtils.RedundantSaveCheck.clearHistoryToSaveCopy(getActivity());

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops keyboard callbacks that would otherwise call finalizeTextViewAddition on a
        // destroyed fragment.
        if(mEditTextManager != null) mEditTextManager.unregister();

        // Closes both bar adapters, but only if both exist (see haveAdapters).
        if(mStickerBars != null) mStickerBars.close();

        if(detector != null){
            Log.v(TAG, "Removing FaceDetector");
            detector.release();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onSizeChangeComplete(final Bitmap bitmap) {
        Log.v(TAG, "onSizeChangeComplete");
        if (bitmap != null && !bitmap.isRecycled()) {
            mOriginalBitmap = bitmap;
            OrientationTransformation orientation = new OrientationTransformation(true);
            mOriginalBitmap = orientation.transform(mOriginalBitmap);

            if (mWhiteBoard != null) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        mWhiteBoard.setImageBitmap(mOriginalBitmap);

                            if (getView() != null && mStickerBars != null) {
                                Frame frame;
                                // Devices from one manufacturer run detection on the original
                                // bitmap. All others use the WhiteBoard's current bitmap.
                                if (Build.MANUFACTURER.equalsIgnoreCase("HTC")) {
                                    frame = new Frame.Builder().setBitmap(mOriginalBitmap).build();
                                } else {
                                    frame = new Frame.Builder().setBitmap(mWhiteBoard.getBitmap()).build();
                                }

                                faces = detector.detect(frame);

                                if (faces != null && faces.size() > 0) {
                                    Face face = faces.valueAt(0);
                                    landmarks = face.getLandmarks();

                                }
                                // Same fallback as postViewCreated. Example: 1080x1920 gives a
                                // sticker centre of x 540 and y 960.
                                if (mHeight == 0 || mWidth == 0) {
                                    loadWindowDimensions();
                                }

                                int x = mWidth/2;
                                int y = mHeight/2;

                                Log.v(TAG, "55555 center height: " + mHeight + ", width " + mWidth + ", x: " + x + ", y: " + y);

                                // A drop zone around the trash button, shared with the sticker
                                // adapters here and with text views through checkDropZone.
                                mDropZone = new UiUtils.DropZone(mTrashButton);

                                mStickerBars.stickerFaceAndErase(faces, landmarks, x, y, mDropZone, this,
                                        this);
                            }

                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);

                        }
                    });
                }
                // On API 19 only, one untouched copy of the image is kept.
                // kitKatSmallPhoneBugWorkaround restores it when no filter is applied.
                if (Build.VERSION.SDK_INT == 19){
                    Log.v(TAG, "making extra copy of original bitmap due to black-screen-after-draw button-click bug");
                    if(mTrumpitBitmapFilters.getKitKatCopy() == null) {
                        mTrumpitBitmapFilters.setKitKatCopy(mOriginalBitmap.copy(mOriginalBitmap.getConfig(), mOriginalBitmap.isMutable()));
                    }
                }
                // Preview stickers can only be added once the general bar's adapter exists,
                // meaning its first cursor has arrived.
                if (previewStickers != null &&
                        mStickerBarGeneral != null && mStickerBarGeneral.getAdapter() != null) {
                    ((StickerRecyclerAdapter)(mStickerBarGeneral.getAdapter())).addPreviewSticker(previewStickers);
                }

                mTrumpitBitmapFilters.start(mOriginalBitmap);
            }
        } else {
            Log.e(TAG, "need valid bitmap to run onSizeChangeComplete");
        }
    }

    @Override
    public void addSticker(View view) {
        removeStickerBar();
        view.setTag(EXTRA_VIEW_TAG);
        addView(view);
    }

    private void addView(View view) {
        // Clipping is turned off so overlays moved or scaled past the container's bounds still
        // draw. The controls are then raised so a new overlay never covers the buttons.
        stickerContainer.setClipChildren(false);
        stickerContainer.setClipToPadding(false);
        stickerContainer.addView(view);
        bringControlsForward();
    }

    private void removeView(View view) {
        stickerContainer.removeView(view);
    }

    @Override
    public void onDraw(boolean isBlank) {
        // The reset button appears after the first non-blank stroke and is hidden again only by
        // onClickReset.
        if(!isBlank){
            mResetButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDrawAddEvent() {
        // not used, but required by WhiteBoard.OnDrawCallback
    }

    @Override
    public void onColorSelected(int color) {
        // Choosing a colour is what turns drawing on. The pen button is tinted with the same
        // colour to show the current choice.
        mWhiteBoard.setDrawColor(color);
        mPenButton.setColorFilter(color);
        mColorSelectorToolbar.hide();
        mWhiteBoard.setDrawability(true);
    }

    @Override
    public void bringControlsForward() {
        mGroupedViewChanges.bringToFront();
    }

    @Override
    public void removeStickerBar(){
        mStickerBars.makeInvisible();
    }

    @OnClick(R.id.displayImage_reset_button)
    public void onClickReset(View v) {
        if (getActivity() != null) {
            LocalyticsUtils.tagFirstTimeEvent(getActivity(), "Editor_Reset");
        }
        mStickerBars.makeInvisible();
        if (mPenButton != null) {
            mPenButton.setColorFilter(Color.argb(255, 255, 255, 255));
        }
        mWhiteBoard.setDrawability(false);
        mColorSelectorToolbar.hide();
        mWhiteBoard.clear();
        int preserveCurrentVisibleState = mTrashButton.getVisibility();
        mGroupedViewChanges.setVisible();
        mTrashButton.setVisibility(preserveCurrentVisibleState);
        mResetButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Loaded lazily on the first trash show or hide and then reused.
     */
    private void loadFadeAnimations() {
        if (mFadeInAnimation == null || mFadeOutAnimation == null) {
            mFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_fast);
            mFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
        }
    }

    @Override
    public void onTrashShow() {
        loadFadeAnimations();
        mTrashButton.setVisibility(View.VISIBLE);
        mTrashButton.startAnimation(mFadeInAnimation);
    }

    /**
     * Waits for the deactivate wiggle to end before fading out, polling every 10 ms while
     * mRepeatedTime is less than mMaxRepeatTime + 10, and after that hides the button without a
     * fade. Example: with a previous fade of 200, it retries 21 times (until mRepeatedTime reaches
     * 210) and then hides. Before any fade, mMaxRepeatTime is 0, so there is one retry.
     */
    final void hideTrashCanAnimation() {
        final long mRepeatDelay = 10L;
        if (mDeactivateTrashCan != null && mDeactivateTrashCan.hasEnded()
                && mTrashButton != null && mHandler != null) {
            mTrashButton.startAnimation(mFadeOutAnimation);
            mMaxRepeatTime = mFadeOutAnimation.getDuration();
            // The button becomes invisible only after the fade-out has had its full duration.
            mHandler.postDelayed(() -> {
                if (mTrashButton != null) mTrashButton.setVisibility(View.INVISIBLE);
            }, mMaxRepeatTime);
            mRepeatedTime = 0L;
        } else if(mHandler != null && mRepeatedTime < mMaxRepeatTime + mRepeatDelay){
            mHandler.postDelayed(() -> hideTrashCanAnimation(), mRepeatDelay);
            mRepeatedTime += mRepeatDelay;
            Log.v(TAG, "repeat hideTrashCanAnimation. max time: "
                    + mMaxRepeatTime + ", repeated time = " + mRepeatedTime);
        } else {
            if(mTrashButton != null) mTrashButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onTrashHide() {
        loadFadeAnimations();
        hideTrashCanAnimation();
    }

    @Override
    public void onTrashCanCommit(View view) {
        // The touch listener is removed first, so the dropped view gets no further gesture events
        // while it is being removed.
        view.setOnTouchListener(null);
        removeView(view);
        Log.v(TAG, "onTrashCanCommit");
    }

    /**
     * Makes hover and deactivate fire once per enter and leave, so the 50 ms vibration and the
     * wiggle do not repeat on every move event.
     */
    private boolean mTrashIsActive = false;
    @Override
    public void onTrashCanHover() {
        if (!mTrashIsActive) {
            Log.v(TAG, "onTrashCanHover");
            mTrashIsActive = true;
            if (mVibrator == null) {
                mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            }
            mVibrator.vibrate(50);

            mTrashButton.startAnimation(mActivateTrashCan);
        }
    }

    @Override
    public void onTrashCanDeactivate() {

        if (mTrashIsActive) {
            Log.v(TAG, "onTrashCanDeactivate");
            mTrashButton.clearAnimation();
            mTrashButton.startAnimation(mDeactivateTrashCan);
            // After the deactivate animation's duration, the animation is cleared so the button
            // returns to its plain state.
            mHandler.postDelayed(() -> {
                mTrashButton.clearAnimation();
                Log.v(TAG,"onTrash deactivate animation end");
            }, mDeactivateTrashCan.getDuration());
            mTrashIsActive = false;
        }
    }

    // currently unused -- reset button instead
    @Deprecated
    private void undoAction() {
        Log.v(TAG, "undoAction --> draw");
        if (mWhiteBoard != null) {
            mWhiteBoard.undoLastAction();
        }
    }

    @OnClick(R.id.displayImage_text_button)
    public void onClickAddText(ImageButton iBtn) {
        LocalyticsUtils.tagFirstTimeEvent(iBtn.getContext(), "Editor_Add_Text");
        mStickerBars.makeInvisible();
        mWhiteBoard.setDrawability(false);
        mColorSelectorToolbar.hide();

        final int textColor = Color.WHITE;
        mGroupedViewChanges.setGone();
        if (mPenButton != null) {
            mPenButton.setColorFilter(Color.argb(255, 255, 255, 255));
        }

        mWhiteBoard.activateListener(false);
        mEditText.setVisibility(View.VISIBLE);
        mEditText.bringToFront();

        // On devices from one manufacturer, the field uses the filter text variation as its input
        // type.
        if (Build.MANUFACTURER.equalsIgnoreCase("HTC")) {
            Log.v(TAG, "setting text filter input type for HTC");
            mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);
        }

        mEditText.setText("");
        mEditText.setShadowLayer(1, -2, -2,
                getResources().getColor(R.color.text_shadow));
        mEditText.setTextColor(textColor);

        mEditText.setTextSize(getResources().getDimensionPixelSize(R.dimen.editor_text_add_default_size));
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.editor_text_add_default_size));
        // initListener resets the finalized flag, opens the keyboard, and focuses the field. It
        // returns the manager itself, which is also the editor-action listener.
        mEditText.setOnEditorActionListener(mEditTextManager.initListener());
        kitKatSmallPhoneBugWorkaround();
    }

    @OnClick(R.id.displayImage_draw_button)
    public void onClickDraw(ImageButton btn) {
        LocalyticsUtils.tagFirstTimeEvent(btn.getContext(), "Editor_Draw");
        mColorSelectorToolbar.bringToFront();
        mStickerBars.makeInvisible();
        if (mColorSelectorToolbar.getVisibility() != View.VISIBLE) {
            mColorSelectorToolbar.show();
        } else {
            mColorSelectorToolbar.hide();
        }

        if (mPenButton == null) {
            mPenButton = btn;
            mPenButton.setColorFilter(Color.argb(255, 255, 255, 255));
        }

        kitKatSmallPhoneBugWorkaround();
    }

    @OnClick(R.id.displayImage_trumpit_button)
    public void onClickOpenStickerToolbar() {
        clickStickerButton(getContext());
        mStickerBarGeneral.bringToFront();
        if (mStickerBarGeneral.getVisibility() != View.VISIBLE) {
            mStickerBarGeneral.setVisibility(View.VISIBLE);
            mEmoji.setVisibility(View.INVISIBLE);
        } else {
            mStickerBarGeneral.setVisibility(View.INVISIBLE);
        }
    }

    @OnClick(R.id.displayImage_sticker_button)
    public void onClickEmojis() {
        clickStickerButton(getContext());
        mEmoji.bringToFront();
        if (mEmoji.getVisibility() != View.VISIBLE) {
            mEmoji.setVisibility(View.VISIBLE);
            mStickerBarGeneral.setVisibility(View.INVISIBLE);
        } else {
            mEmoji.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shared setup for both sticker buttons: it logs the analytics event, resets the pen tint,
     * turns drawing off, and hides the colour toolbar.
     */
    private void clickStickerButton(Context context) {
        if(context != null){
            LocalyticsUtils.tagFirstTimeEvent(context, "Editor_Sticker");
        }
        if (mPenButton != null) {
            mPenButton.setColorFilter(Color.argb(255, 255, 255, 255));
        }
        mWhiteBoard.setDrawability(false);
        mColorSelectorToolbar.hide();
        kitKatSmallPhoneBugWorkaround();
    }

    @OnClick(R.id.displayImage_next_button)
    public void onClickSend() {
        Log.v(TAG, "onClickSend");

        if (getActivity() != null) {
            LocalyticsUtils.tagFirstTimeEvent(getActivity(), "Editor_Submit");
        }
        View v1;
        ViewGroup rootViewGroup = stickerContainer;

        for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
            v1 = rootViewGroup.getChildAt(i);
            if (v1 != null && v1.getTag() != null && v1.getTag().equals(EXTRA_VIEW_TAG)) {
                Matrix matrix = new Matrix();
                matrix.set(v1.getMatrix());
                matrix.postTranslate(v1.getX(), v1.getY());

                mWhiteBoard.addBitmap(loadBitmapFromView(v1), matrix);
            }
        }

        Bitmap bitmap = null;
        if (mWhiteBoard != null) {
            bitmap = mWhiteBoard.getBitmap();
        }

        if (bitmap != null) {
            // Only the gallery-and-edited case clears the recorded URI. An unedited gallery image
            // keeps it.
            if (mFromCamera) {
                Log.v(TAG,"This image is from the camera; We will save it");
            } else if (galleryImageIsEdited()){
                Log.v(TAG,"Gallery Image was edited; Will save the edited copy");
                DiskUtils.RedundantSaveCheck.clearHistoryToSaveCopy(getActivity());
            }  else {
                Log.v(TAG,"Gallery image was not edited - keeping URI in 'RedundantSaveCheck' ");
            }

            // A mutable copy is handed over, so the receiver's bitmap is separate from the one the
            // WhiteBoard keeps.
            mEditorCallbacks.onEditorFinished(bitmap.copy(bitmap.getConfig(), true));
        }
    }

    /**
     * Renders a view into a bitmap so the stickers can be drawn onto the WhiteBoard bitmap.
     */
    public static Bitmap loadBitmapFromView(View v) {

        // Positive layout sizes win. MATCH_PARENT and WRAP_CONTENT are negative constants, so
        // those views fall back to their laid-out size. If either side ends up 0, for example a
        // view not yet laid out, null is returned.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        int width;
        int height;

        if (lp.width > 0) {
            width = lp.width;
        } else {
            width = v.getWidth();
        }

        if (lp.height > 0) {
            height = lp.height;
        } else {
            height = v.getHeight();
        }

        Bitmap b = null;

        if (width > 0 && height > 0) {
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            // Lays the view out at its current bounds so that draw renders it at that size.
            v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            v.draw(c);
        }

        return b;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @OnClick(R.id.displayImage_filters_button)
    public void onClickFilterButton(ImageButton btn) {
        LocalyticsUtils.tagFirstTimeEvent(btn.getContext(), "Editor_Filter");
        mProgressBar.setVisibility(View.VISIBLE);

        if (mPenButton != null) {
            mPenButton.setColorFilter(Color.argb(255, 255, 255, 255));
        }

        mColorSelectorToolbar.hide();
        mStickerBars.makeInvisible();
        mWhiteBoard.setDrawability(false);

        mTrumpitBitmapFilters.next();
    }

    @Override
    public void onNextFilterSelected(@Nullable Bitmap bitmap, int resId) {
        Bitmap imageBitmap = (bitmap == null) ? mOriginalBitmap : bitmap;

        mWhiteBoard.setImageBitmap(imageBitmap);

        if (mFiltersButton != null) mFiltersButton.setImageResource(resId);
        if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
    }

    /**
     * The image counts as edited if any of the three is true: a filter is applied, there is a
     * drawing, or any sticker has been added.
     */
    private boolean galleryImageIsEdited() {
        return mTrumpitBitmapFilters.hasFilter() || mWhiteBoard.hasDrawing() || mStickerBars.hasStickers();
    }

    /**
     * Builds a movable TextView from the EditText's content. Empty text adds nothing, but the
     * field is still hidden and the controls restored. The return value becomes EditTextManager's
     * finalized flag in onEditorAction, so after an empty entry a later keyboard hide runs this
     * again.
     */
    private boolean finalizeTextViewAddition() {
        Log.v(TAG,"finalizeTextViewAddition");
        boolean result = false;
        if (mWhiteBoard != null && mEditText != null) {
            if (mEditText.getText().length() > 0) {
                TextView textView = new TextView(getActivity());

                // Text can be added before onSizeChangeComplete has created the drop zone, so it
                // is created here if needed before the gesture detector receives it.
                checkDropZone();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                    textView.setClipBounds(null);
                }

                textView.setOnTouchListener(new TrumpGestureDetector(getActivity(), textView, mDropZone, this));

                textView.setDrawingCacheEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    textView.setTextAppearance(android.R.style.TextAppearance_Large);
                } else {
                    textView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
                }

                String text = mEditText.getText().toString();

                textView.setText(text);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.editor_text_add_default_size));
                textView.setTextColor(Color.WHITE);
                textView.setVisibility(View.VISIBLE);
                textView.setMaxLines(50);
                textView.setShadowLayer(1, -2, -2,
                        getResources().getColor(R.color.text_shadow));

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // A measure spec of 0 is UNSPECIFIED, so the text is measured at its natural size.
                textView.measure(0, 0);
                layoutParams.leftMargin = 30;
                final int pad = 50;
                textView.setPadding(pad, pad, pad, pad);
                textView.setLayoutParams(layoutParams);
                // The tag makes onClickSend include this text in the final image.
                textView.setTag(EXTRA_VIEW_TAG);

                addView(textView);

                result = true;
            }

            mEditText.clearFocus();
            mEditText.setVisibility(View.GONE);
        }

        // Runs even if the EditText was unbound, so the hidden controls and the WhiteBoard
        // listener come back whenever the needed views exist.
        if(mGroupedViewChanges != null && mWhiteBoard != null) {
            mGroupedViewChanges.setVisible();
            mWhiteBoard.activateListener(true);
        }

        return result;
    }

    /**
     * Logs to Crashlytics when no drop zone can be made because the trash button is gone.
     */
    private void checkDropZone() {
        if(mDropZone == null) {
            if(mTrashButton != null) {
                mDropZone = new UiUtils.DropZone(mTrashButton);
            } else {
                Crashlytics.log(Log.ERROR, TAG, "mTrashButton is null");
            }
        }

        if(mDropZone == null) {
            Crashlytics.log(Log.ERROR, TAG, "mDropZone is null");
        }
    }

    private void setGroupTitle(){
        // Looks up the conversation off the main thread. A title matching the phone-number list
        // pattern is split on commas and converted to names from the address book; any other title
        // is used as is. The result is an empty string if the activity is gone or no conversation
        // is found.
        Observable<String> observable = Observable.create(subscriber -> {
            String modifiedTitle = "";
            if(getActivity() != null) {
                Context context = getActivity().getApplicationContext();

                Conversation conv = ConversationUtils.getConversationById(context, Long.valueOf(getConversationId()));
                if (conv != null) {
                    String title = conv.getTitle();

                    Matcher m = ConversationsViewBinder.phoneNumberList.matcher(title);

                    if (m.matches()) {
                        modifiedTitle = AddressBookUtils.convertMembersToNames(
                                context, title.split(","));
                    } else {
                        modifiedTitle = title;
                    }
                }
            }
            subscriber.onNext(modifiedTitle);
            subscriber.onCompleted();
        });

        // onActivityCreated can run while the composite is still null after an earlier onStop, so
        // it is created here if needed.
        if (compositeSubscription == null) {
            compositeSubscription = new CompositeSubscription();
        }
        compositeSubscription.add(observable.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(title -> {
                    // The title is applied only if the view still exists when the lookup returns.
                    if (getActivity() != null && getView() != null) {
                        toolbar.setTitle(title);
                    }
                }, throwable -> {
                    Log.e(TAG, throwable.getLocalizedMessage(), throwable);
                }));
    }

    /**
     * Picasso target that captures the view size at creation and passes the loaded bitmap, with
     * that size, to the filters object.
     */
    private class LoadBitmapTarget implements Target {
        private int mHeight;
        private int mWidth;

        public LoadBitmapTarget (int height, int width) {
            mHeight = height;
            mWidth = width;
        }

        @Override
        @DebugLog
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Log.v(TAG, "onBitmapLoaded");
            mTrumpitBitmapFilters.checkSizeAndSetup(bitmap, mHeight, mWidth);
        }

        @DebugLog
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            Log.d(TAG, "onBitmapFailed Error");
            // A failed load cancels the editor when a callback is set.
            if (mEditorCallbacks != null){
                mEditorCallbacks.onEditCancelled();
            }
        }

        @DebugLog
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

    /**
     * Finishes text entry whether the user presses the keyboard action or closes the keyboard. The
     * finalized flag stops both paths from adding the same text: onEditorAction finalizes and then
     * closes the keyboard, which triggers onSoftKeyboardHide, and that skips the work when the
     * flag is already true.
     */
    class EditTextManager implements SoftKeyboard.SoftKeyboardChanged, TextView.OnEditorActionListener{

        private boolean finalized = false;
        private InputMethodManager mInputMethodManager;
        private SoftKeyboard mSoftKeyboard;

        /**
         * Needs mRoot and an activity, so it is built in onCreateView after inflation.
         */
        public EditTextManager(){
            mInputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            mSoftKeyboard = new SoftKeyboard((ViewGroup) mRoot, mInputMethodManager);
            mSoftKeyboard.setSoftKeyboardCallback(this);
        }

        public EditTextManager initListener() {
            finalized = false;
            mSoftKeyboard.openSoftKeyboard();

            if(mEditText != null){
                mEditText.requestFocus();
            }

            return this;
        }

        public boolean stop() {
            mSoftKeyboard.closeSoftKeyboard();
            // Returns true to report the editor action as handled.
            return true;
        }

        @Override
        public void onSoftKeyboardHide() {
            // Posted to the UI thread because finalization touches views.
            getActivity().runOnUiThread(() -> {
                if(!finalized) {
                    finalizeTextViewAddition();
                    finalized = true;
                }
            });

        }

        @Override
        public void onSoftKeyboardShow() {
            getActivity().runOnUiThread(() -> {
                if(mEditText != null)mEditText.requestFocus();
            });
        }

        public void unregister(){
            mSoftKeyboard.unRegisterSoftKeyboardCallback();
        }

        public void hideKeyboard(){
            mSoftKeyboard.closeSoftKeyboard();
        }

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            finalized = finalizeTextViewAddition();
            return stop();
        }

    }

    /**
     * Index 0 is the emoji bar and index 1 the general bar, matching the bar argument of update.
     * The array is read once at construction, so the views must already be bound.
     */
    final class StickerBars {

        protected final RecyclerView[] mBars = {mEmoji , mStickerBarGeneral};

        public StickerBars() {
            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mEmoji.setLayoutManager(manager);

            LinearLayoutManager manager2 = new LinearLayoutManager(getContext());
            manager2.setOrientation(LinearLayoutManager.HORIZONTAL);
            mStickerBarGeneral.setLayoutManager(manager2);
        }

        /**
         * Creates the adapter on the first cursor, and after that swaps cursors through
         * changeCursor. The centre passed to a new adapter comes from mWidth and mHeight, which
         * are still 0 during onCreateView, so early adapters start at (0, 0) until
         * stickerFaceAndErase sets the real centre.
         */
        private void update(Context context, int bar, Cursor cursor) {
            if (cursor != null) {
                int x = mWidth/2;
                int y = mHeight/2;
                if (bar == 0) {
                    StickerRecyclerAdapter adapter;
                    if(mEmoji.getAdapter() == null){
                        adapter = new StickerRecyclerAdapter(cursor, context, x, y);
                        mEmoji.setAdapter(adapter);
                    }else{
                        adapter = (StickerRecyclerAdapter) mEmoji.getAdapter();
                    }

                    adapter.changeCursor(cursor);
                } else if (bar == 1) {
                    StickerRecyclerAdapter adapter;
                    if(mStickerBarGeneral.getAdapter() == null){
                        adapter = new StickerRecyclerAdapter(cursor, context, x, y);
                        mStickerBarGeneral.setAdapter(adapter);
                    }else{
                        adapter = (StickerRecyclerAdapter) mStickerBarGeneral.getAdapter();
                    }

                    adapter.changeCursor(cursor);
                }

            }
        }

        private void update() {
            // Does nothing between onStop and onStart, when the composite is null or disposed.
            // Each bar's load starts only if its previous subscription has ended.
            if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
                if(subEmojis == null || subEmojis.isUnsubscribed()){
                    subEmojis = loadStickersFromDB(new String[]{"emojis"})
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(cursor -> {
                                update(getContext(), 0, cursor);
                            }, throwable -> {
                                Log.e(TAG, throwable.getLocalizedMessage(), throwable);
                            });
                    compositeSubscription.add(subEmojis);

                }

                if (subStickers == null || subStickers.isUnsubscribed()) {
                    subStickers = loadStickersFromDB( new String[]{"wearable", "general", "seasonal"})
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(cursor -> {
                                update(getContext(), 1, cursor);
                            }, throwable -> {
                                Log.e(TAG, throwable.getLocalizedMessage(), throwable);
                            });

                    compositeSubscription.add(subStickers);
                }
            }
        }

        private void stickerFaceAndErase(SparseArray<Face> faces, List<Landmark> landmarks,
                                         int x, int y,
                                         UiUtils.DropZone deleteDropZone,
                                         OnTrashCanEvent onTrashCanEvent,
                                         OnStickerAddListener listener) {
            if (!haveAdapters()) {
            }

            // Face data, centre, add listener, and trash handling are applied only once both
            // adapters exist.
            if (haveAdapters()) {
                StickerRecyclerAdapter stickerBarAdapter = (StickerRecyclerAdapter) mStickerBarGeneral.getAdapter();
                stickerBarAdapter.setFaceDetectionItems(faces, landmarks);
                stickerBarAdapter.setCenterCoords(x, y);
                stickerBarAdapter.setOnStickerAddListener(listener);
                stickerBarAdapter.setTrashItems(deleteDropZone, onTrashCanEvent);

                StickerRecyclerAdapter emojiAdapter = (StickerRecyclerAdapter) mEmoji.getAdapter();
                emojiAdapter.setFaceDetectionItems(faces, landmarks);
                emojiAdapter.setCenterCoords(x, y);
                emojiAdapter.setOnStickerAddListener(listener);
                emojiAdapter.setTrashItems(deleteDropZone, onTrashCanEvent);
            }
        }

        /**
         * True if either bar's adapter reports placed stickers. Always false until both adapters
         * exist.
         */
        private boolean hasStickers() {
            if (haveAdapters()) {
                for (RecyclerView s : mBars) {
                    StickerRecyclerAdapter adapter = (StickerRecyclerAdapter) s.getAdapter();
                    if (adapter.hasStickers()) return true;
                }
            }
            return false;
        }

        /**
         * True only if both bars exist and have adapters. Example: emoji loaded but general not
         * gives false, because the loop breaks at the first missing adapter.
         */
        private boolean haveAdapters() {
            boolean result = false;
            if (mBars != null) {
                for (RecyclerView r : mBars) {
                    if (r == null || r.getAdapter() == null) {
                        result = false;
                        break;
                    } else {
                        result = true;
                    }
                }
            }
            return result;
        }

        /**
         * Hides both bars, but does nothing until both adapters exist.
         */
        public void makeInvisible() {
            if (haveAdapters()) {
                for (RecyclerView view : mBars) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }

        public void close() {
            if (haveAdapters()) {
                for (RecyclerView r : mBars) {
                    StickerRecyclerAdapter adapter = (StickerRecyclerAdapter) r.getAdapter();
                    adapter.close();
                }
            }
        }

    }

    /**
     * Helpful for images that were edited and come back with a black screen after the user begins to edit again.
     */
    private void kitKatSmallPhoneBugWorkaround() {

        // Restores the saved copy only when no filter is applied, since otherwise the filtered
        // image would be replaced by the unfiltered one.
        if (Build.VERSION.SDK_INT == 19
                && mTrumpitBitmapFilters != null && !mTrumpitBitmapFilters.hasFilter()
                && mTrumpitBitmapFilters.getKitKatCopy() != null
                && mWhiteBoard != null){
            Log.v(TAG, "running kitKatSmallPhoneBugWorkaround");
            mWhiteBoard.setImageBitmap(mTrumpitBitmapFilters.getKitKatCopy());
        }
    }


    /**
     * Several paths call this callback without a null check, so it should be set before the
     * fragment's view is created.
     */
    public void setOnEditorActionCallback(OnEditorAction editorActionCallback){
        mEditorCallbacks = editorActionCallback;
    }

    /**
     * This fragment calls only the Bitmap form of onEditorFinished and onEditCancelled.
     */
    public interface OnEditorAction{

        /**
         * Called when an editor has finished editing a selected image.
         */
        void onEditorFinished(Bitmap bitmap);


        void onEditorFinished(Attachment attachment);

        void onEditCancelled();
    }

}
