/*
 * Shows stickers from a cursor two per row in a RecyclerView, and turns a tapped sticker into a
 * TouchImageView that is sized, placed, animated and handed to the OnStickerAddListener. A sticker
 * is placed at the constructor's center point unless face data has been supplied. In that case
 * setFaceDetectionItems runs FaceDetectionValues.processLandmarks once, deriving eye and mouth
 * midpoints, widths and a nose length. Each add then calls adjustCoordinates, which picks a point
 * and width from the sticker's first tag and writes them into the shared mCoords and the
 * StickerInfoTarget for addStickerToScreen to read. mVisibleStickerCount rises on each add and
 * falls on each double-tap removal. isFirstSticker and mSecondBounces make the first sticker drop
 * in from above, while later ones share one short bounce.
 */
package com.elberen.walle.image_editor.stickers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.squareup.picasso.Picasso;
import com.elberen.walle.R;
import com.elberen.walle.adapters.recyclerview.CursorRecyclerAdapter;
import com.elberen.walle.data.model.Sticker;
import com.elberen.walle.data.provider.tables.DbStickers;
import com.elberen.walle.image_editor.OnTrashCanEvent;
import com.elberen.walle.image_editor.TrumpGestureDetector;
import com.elberen.walle.image_editor.TrumpitOnTouchImageListener;
import com.elberen.walle.utils.FaceUtils;
import com.elberen.walle.utils.UiUtils;
import com.elberen.walle.widgets.TouchImageView;

import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Serves as the click listener for both image slots of every row; onClick finds the row's holder
 * through the view's tag.
 */
public class StickerRecyclerAdapter extends CursorRecyclerAdapter<StickerViewHolder> implements View.OnClickListener {
    private static final String TAG = StickerRecyclerAdapter.class.getSimpleName();
    /**
     * Picasso resizes every list thumbnail to a 150 by 150 pixel square with centerInside, so each
     * image fits inside it uncropped.
     */
    private static final int SIDE_LENGTH =
            150;
    /**
     * Each new sticker's TrumpGestureDetector receives whatever value this holds when the sticker
     * is created, so setTrashItems must run before stickers are added for them to see the drop
     * zone.
     */
    private UiUtils.DropZone mDropZone;
    private int animationDelay = 0;
    /**
     * Raised by addStickerToScreen, lowered when a double tap removes a sticker, and read by
     * hasStickers.
     */
    private int mVisibleStickerCount = 0;
    /**
     * Fallback drop point used when no face-based position exists; setCenterCoords does not change
     * these fields, which keep the constructor's values.
     */
    private int centerX, centerY;
    private Context mContext;
    private OnTrashCanEvent mOnTrashCanEvent;
    private OnStickerAddListener mListener;
    /**
     * Built once, when the second sticker is added, and then reused for that sticker and every
     * later one.
     */
    private TranslateAnimation mSecondBounces;
    private Random mRandom = new Random();
    /**
     * Main-thread handler; close() clears anything pending on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Index of the local URI column, or -1 when the cursor has no such column; binding shows only
     * placeholders while it is -1.
     */
    private int indexUrl;
    /**
     * True until the first sticker has been animated; addBounce uses it to give only that sticker
     * the long drop from above.
     */
    private boolean isFirstSticker = true;
    /**
     * Stays null until setFaceDetectionItems runs; while it is null, every sticker goes to
     * centerX, centerY.
     */
    private FaceDetectionValues mFaceDetection = null;

    /**
     * The cursor must be non-null here because its column index is read at once; x and y become
     * the default drop point.
     */
    public StickerRecyclerAdapter(Cursor cursor, Context context, int x, int y) {
        super(cursor);
        mContext = context;
        centerX = x;
        centerY = y;
        indexUrl = cursor.getColumnIndex(DbStickers.Columns.LOCAL_URI.getName());
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // The index is read from the new cursor before the superclass swaps it in, so bindings
        // after the swap use that cursor's column layout; the cursor must be non-null here.
        indexUrl = cursor.getColumnIndex(DbStickers.Columns.LOCAL_URI.getName());
        super.changeCursor(cursor);
    }

    @Override
    public int getItemCount() {
        // Each row holds two stickers, so 6 cursor entries give 3 rows, and 5 give 3 too: the
        // last row then shows one sticker.
        return (super.getItemCount() + 1) / 2;
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view.
        StickerViewHolder viewHolder = null;
        if (viewType % 2 == 0) {

            // this is a item view, create it
            View view =
                    LayoutInflater
                            .from(viewGroup.getContext())
                            .inflate(R.layout.sticker_list_row, null);

            // The holder wraps the row's two image slots, top and extra, which binding fills from
            // consecutive cursor entries.
            viewHolder = new StickerViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolderCursor(StickerViewHolder vHolder, Cursor cursor) {
        // With no URI column, both slots show the loading drawable, and their listeners and tags
        // are left as they were.
        if (indexUrl == -1) {
            vHolder.top.setImageResource(R.drawable.progress_sticker_load);
            vHolder.extra.setImageResource(R.drawable.progress_sticker_load);
        } else {

            // each row shows two stickers: the one at twice the row position and the next one
            int cursorPos = cursor.getPosition() * 2;
            // The incoming position is treated as a row index: row 2 reads entries 4 and 5.
            cursor.moveToPosition(cursorPos);
            String uri = cursor.getString(indexUrl);
            // A missing URI clears the listener and the tag, so this slot never reaches onClick,
            // which casts the tag to a holder.
            if (uri == null) {
                vHolder.top.setImageResource(R.drawable.progress_sticker_load);
                vHolder.top.setOnClickListener(null);
                vHolder.top.setTag(null);
            } else {

                Picasso.with(vHolder.top.getContext())
                        .load(uri)
                        .resize(SIDE_LENGTH,
                                SIDE_LENGTH)
                        .placeholder(R.drawable.loading_circle_spinner)
                        .centerInside()
                        .into(vHolder.top);

                // Only the top slot records the position; onClick derives the extra slot's entry
                // as this value plus one.
                vHolder.cursorPosition = cursorPos;
                vHolder.top.setOnClickListener(this);
                vHolder.top.setTag(vHolder);
            }

            // For an odd count the last row has no partner: with 5 entries, row 2 reads entry 4,
            // this step passes the end, and the extra slot is hidden.
            cursor.moveToNext();
            if (!cursor.isAfterLast()) {
                uri = cursor.getString(indexUrl);
                if (uri == null) {
                    // Visibility is set again because a recycled holder may arrive with the extra
                    // slot hidden.
                    vHolder.extra.setVisibility(View.VISIBLE);
                    vHolder.extra.setImageResource(R.drawable.progress_sticker_load);
                    vHolder.extra.setOnClickListener(null);
                    vHolder.extra.setTag(null);
                } else {
                    vHolder.extra.setVisibility(View.VISIBLE);
                    Picasso.with(vHolder.extra.getContext())
                            .load(uri)
                            .resize(SIDE_LENGTH,
                                    SIDE_LENGTH)
                            .placeholder(R.drawable.loading_circle_spinner)
                            .centerInside()
                            .into(vHolder.extra);

                    vHolder.extra.setOnClickListener(this);
                    vHolder.extra.setTag(vHolder);
                }
            } else {
                vHolder.extra.setVisibility(View.GONE);
            }

            // Steps back to cursorPos in both branches, since moving before the end from
            // past-the-end lands on the last entry, which is cursorPos.
            cursor.moveToPrevious();
        }
    }

    /**
     * @param fromYDelta where the animation starts from
     * @param toYDelta where the animation ends to
     * @param duration length of the duration
     * @param startTimeIsRandom if true, then we'll set a random startoffset
     * @return {@link android.view.animation.TranslateAnimation} for bounces
     */
    protected TranslateAnimation getBounceAnimation(float fromYDelta, float toYDelta, int duration,
            boolean startTimeIsRandom) {
        // Besides the vertical move, each bounce also slides in horizontally from a random offset
        // of -50 to 50 pixels to 0.
        TranslateAnimation bounce = new TranslateAnimation(randInt(-50, 50), 0, fromYDelta, toYDelta);

        if (startTimeIsRandom) {
            // A random start offset of 1 to 250 milliseconds.
            bounce.setStartOffset(randInt(1, 250));
        } else {
            bounce.setStartOffset(0);
        }

        bounce.setDuration(duration);
        // The end deltas are 0, so the view comes to rest where its layout params put it, and
        // nothing needs to be kept after the animation.
        bounce.setFillAfter(false);
        bounce.setInterpolator(new BounceInterpolator());

        return bounce;
    }

    /**
     * Both bounds are inclusive: randInt(-50, 50) calls nextInt(101), which gives 0 to 100, then
     * subtracts 50. max must be at least min, because a bound of zero or less makes nextInt throw.
     */
    public int randInt(int min, int max) {
        if (mRandom == null) {
            mRandom = new Random();
        }
        int randomNum = mRandom.nextInt((max - min) + 1) + min;

        return randomNum;
    }

    @Override
    public void onClick(View v) {
        // The tag is the holder set during binding; a slot whose URI was null has no listener and
        // never arrives here.
        StickerViewHolder holder = (StickerViewHolder) v.getTag();

        int index;
        Cursor cursor = getCursor();
        // The top slot maps to the stored position, and the extra slot to the entry after it.
        if (v.equals(holder.top)) {
            index = holder.cursorPosition;
        } else {
            index = holder.cursorPosition + 1;
        }

        // Sticker.fromCursor reads the current row, so the cursor has to be moved to the tapped
        // entry first.
        cursor.moveToPosition(index);

        /**
         * getSticker
         */
        Sticker sticker = Sticker.fromCursor(cursor);

        // The wrapper carries adjustedWidth and rotate, which face placement may set and
        // addStickerToScreen reads.
        StickerInfoTarget stickerItem = new StickerInfoTarget(sticker);

        Point coordinates = new Point(centerX, centerY);

        // adjustCoordinates writes the shared mCoords point, and coordinates may be that same
        // object, so adjusting and adding are kept together under the adapter's lock.
        synchronized (this) {
            if (mFaceDetection != null) {
                mFaceDetection.adjustCoordinates(stickerItem);
                // mCoords is created with the object and always filled by adjustCoordinates, so
                // this picks up either the face-derived point or the face object's center.
                if (mFaceDetection.mCoords != null) {
                    coordinates = mFaceDetection.mCoords;
                }
            }
            addStickerToScreen(stickerItem, coordinates);
        }
    }

    /**
     * add every given sticker to the screen
     */
    public void addPreviewSticker(Map<Long, Sticker> stickers) {
        // A null or empty map adds nothing; otherwise each value is placed exactly as a tap would
        // place it, in the map's iteration order.
        if (stickers != null) {
            for (Sticker sticker : stickers.values()) {

                StickerInfoTarget stickerItem = new StickerInfoTarget(sticker);

                Point coordinates = new Point(centerX, centerY);

                if (mFaceDetection != null) {
                    mFaceDetection.adjustCoordinates(stickerItem);
                    if (mFaceDetection.mCoords != null) {
                        coordinates = mFaceDetection.mCoords;
                    }
                }

                addStickerToScreen(stickerItem, coordinates);
            }
        }
    }

    /**
     * Builds one sticker view at the given center, sizes it from the face-based width or a
     * default, rotates it with the face when allowed, starts its bounce and passes it to the
     * listener.
     */
    private void addStickerToScreen(StickerInfoTarget stickerInfo, Point coordinates) {
        int x = coordinates.x;
        int y = coordinates.y;

        int adjustedWidthRaw;
        int adjustedHeightRaw;

        Log.v(TAG,
                "addStickerToScreen sticker id: " + stickerInfo.getSticker().getId() + " (" + x + ", " + y + "), "
                        + stickerInfo.adjustedWidth + " x " +
                        stickerInfo.adjustedHeight
        );


        final TouchImageView stickerView = new TouchImageView(mContext);
        stickerView.setDrawingCacheEnabled(true);
        // Gives each sticker its own listener: a single tap brings it forward, and a double tap
        // removes it.
        stickerView.setOnDoubleTapListener(new TrumpitDoubleTap(stickerView));

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        // The gesture detector receives the drop zone and trash callback held right now.
        stickerView.setOnTouchListener(new TrumpGestureDetector(mContext,
                stickerView,
                mDropZone,
                mOnTrashCanEvent));
        stickerView.setOnTouchImageViewListener(new TrumpitOnTouchImageListener(stickerView));

        // adjustedWidth is positive only when face placement set it; otherwise the width comes
        // from the sticker_default_width dimension.
        if (stickerInfo.adjustedWidth > 0) {
            adjustedWidthRaw = stickerInfo.adjustedWidth;
        } else {
            adjustedWidthRaw = mContext.getResources().getDimensionPixelSize(R.dimen.sticker_default_width);
        }

        adjustedHeightRaw = stickerInfo.getNewHeight(adjustedWidthRaw);

        // if the height is more than three times the width, cap it at 1.3 times the width
        if (adjustedHeightRaw > adjustedWidthRaw * 3) {
            final float adjustmentCoeficient = .3f;
            adjustedHeightRaw = adjustedWidthRaw;
            // Example: a width of 100 with a height of 350 exceeds 300, so the height becomes 100
            // + 30 = 130 and getNewWidth(130) recomputes the width to keep the sticker's
            // proportions.
            adjustedHeightRaw = adjustedHeightRaw + (int) (adjustedWidthRaw * adjustmentCoeficient);

            // adjust width proportionally
            adjustedWidthRaw = stickerInfo.getNewWidth(adjustedHeightRaw);

            Log.v(TAG, "flip dimensions for oddly shaped sticker");
        }

        layoutParams.width = (int) adjustedWidthRaw;
        layoutParams.height = (int) adjustedHeightRaw;

        final int offsetX;
        final int offsetY;

        offsetX = layoutParams.width / 2;
        offsetY = layoutParams.height / 2;

        // The margins center the view on (x, y): a 200 by 120 sticker at (500, 400) gets a left
        // margin of 400 and a top margin of 340.
        layoutParams.leftMargin = x - offsetX;
        layoutParams.topMargin = y - offsetY;
        stickerView.setLayoutParams(layoutParams);
        stickerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        stickerView.setImageURI(Uri.parse(stickerInfo.getSticker().localUri));
        if (mFaceDetection != null) {
            if (mFaceDetection.faces != null &&
                    mFaceDetection.faces.size() > 0) {
                // The sticker tilts by the negated roll angle of the first face; the necklace
                // cases turn rotate off so those stickers stay upright.
                if (stickerInfo.rotate) {
                    stickerView.setRotation((-FaceUtils.getFirstFace(mFaceDetection.faces).getEulerZ()));
                }
            }
        }
        // Passes half the height so the first sticker's drop can start entirely above the parent's
        // top edge.
        addBounce(stickerView, y, offsetY);
        mVisibleStickerCount++;
        if (mListener != null) {
            // Attaching the view is left to the listener; without one, the view is built and
            // counted but never shown.
            mListener.addSticker(stickerView);
        }
    }

    public void close() {
        // Removes every pending callback and message posted to this handler.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * add bouncing animations to the view
     * @param sticker view to add the bounce to
     * @param y center y coords
     * @param offsetY half of the sticker's height
     */
    protected void addBounce(View sticker, int y, int offsetY) {

        /**
         * add bounce animations to view; re-use the animation so they're all
         * uniform
         */
        if (isFirstSticker == true) {
            // This start offset puts the view's top at -height: y = 400 with a 120 pixel height
            // gives an origin of -460, so the top moves from -120 down to 340 over 400
            // milliseconds.
            float origin = -y - offsetY;
            sticker.startAnimation(getBounceAnimation(origin, 0, 400, false));
            isFirstSticker = false;
        } else {
            // Built once with a random start of -50 to 50 pixels and a duration of 120 to 220
            // milliseconds, so every later sticker repeats the same short bounce.
            if (mSecondBounces == null) {
                float origin = randInt(-50, 50);
                int duration = randInt(120, 220);
                mSecondBounces =
                        getBounceAnimation(origin, 0, duration, false);
            }
            sticker.startAnimation(mSecondBounces);
        }
    }

    public boolean hasStickers() {
        return mVisibleStickerCount > 0;
    }

    /**
     * Must run before stickers are added; views created earlier keep the values held when they
     * were built.
     */
    public void setTrashItems(UiUtils.DropZone deleteDropZone, OnTrashCanEvent onTrashCanEvent) {
        mDropZone = deleteDropZone;
        mOnTrashCanEvent = onTrashCanEvent;
    }

    /**
     * Also needed by single taps, which call bringControlsForward on it without a null check.
     */
    public void setOnStickerAddListener(OnStickerAddListener listener) {
        this.mListener = listener;
    }

    /**
     * Only moves the face object's center, which is the rotation pivot and fallback point in
     * adjustCoordinates, and overwrites the eye midpoint that processLandmarks stored there. It
     * does nothing before setFaceDetectionItems has run.
     */
    public void setCenterCoords(int centerX, int centerY) {
        if (mFaceDetection != null) {
            mFaceDetection.centerX = centerX;
            mFaceDetection.centerY = centerY;
        }
    }

    public void setFaceDetectionItems(SparseArray<Face> faces,
            List<Landmark> landmarks) {
        // Only the first call takes effect; later calls are ignored once face values exist. With
        // null landmarks, every landmark keeps its -1 default.
        if (mFaceDetection == null) {
            mFaceDetection = new FaceDetectionValues();
            mFaceDetection.faces = faces;
            mFaceDetection.landmarks = landmarks;
            if (landmarks != null) {
                Log.v(TAG, "processing landmarks");
                mFaceDetection.processLandmarks();
            }
        }
    }

    /**
     * Holds one face's landmark positions and the placement derived from them. A value of -1 marks
     * a landmark as not detected, and every check below tests for that value. Each adapter makes
     * its own instance, so an earlier photo's values do not carry over.
     */
    private static class FaceDetectionValues {
        /**
         * Output of adjustCoordinates; callers read it immediately after each call.
         */
        protected Point mCoords = new Point();
        private static FaceDetectionValues ourInstance = new FaceDetectionValues();
        /**
         * Raw landmark positions as the detector reports them.
         */
        double leftEyeX = -1;
        double leftEyeY = -1;
        double rightEyeX = -1;
        double rightEyeY = -1;
        double bottomMouthX = -1;
        double bottomMouthY = -1;
        double leftMouthX = -1;
        double leftMouthY = -1;
        double rightMouthX = -1;
        double rightMouthY = -1;
        double baseNoseX = -1;
        double baseNoseY = -1;
        /**
         * The same landmarks after rotating by the face's roll about the eye midpoint, so the face
         * is upright in these coordinates.
         */
        double levelLeftEyeX = -1;
        double levelLeftEyeY = -1;
        double levelRightEyeX = -1;
        double levelRightEyeY = -1;
        double levelBottomMouthX = -1;
        double levelBottomMouthY = -1;
        double levelLeftMouthX = -1;
        double levelLeftMouthY = -1;
        double levelRightMouthX = -1;
        double levelRightMouthY = -1;
        double levelBaseNoseX = -1;
        double levelBaseNoseY = -1;
        /**
         * Distance between the two eyes, and between the mouth corners; most sticker widths are
         * multiples of eyeWidth.
         */
        double eyeWidth,
                mouthWidth;
        /**
         * Vertical gap from the eye midpoint down to the level nose base, computed at the end of
         * processLandmarks.
         */
        double noseLength;
        /**
         * Midpoints of the eye pair and the mouth-corner pair, rotated back to the photo's
         * orientation, or -1 when the pair is missing.
         */
        double eyeX,
                eyeY,
                mouthX,
                mouthY;
        /**
         * Pivot for every rotation in this class, and the fallback point when no placement
         * applies.
         */
        private int centerX, centerY;
        public SparseArray<Face> faces;
        public List<Landmark> landmarks;

        public static synchronized FaceDetectionValues getInstance() {
            if (ourInstance == null) {
                ourInstance = new FaceDetectionValues();
            }
            return ourInstance;
        }

        /**
         * Fills the raw landmarks, clears half-detected pairs, measures the pairs, then works out
         * the level landmarks and the midpoints. It expects a non-empty faces collection, since
         * face.getEulerZ() is called on the first face.
         */
        protected void processLandmarks() {
            if (landmarks != null) {
                Log.v(TAG, "processing landmarks");

                PointF position;
                // A later landmark of the same type overwrites an earlier one; types not listed
                // below are only logged.
                for (Landmark landmark : landmarks) {
                    position = landmark.getPosition();
                    switch (landmark.getType()) {
                        case Landmark.LEFT_EYE:
                            leftEyeX = position.x;
                            leftEyeY = position.y;
                            Log.v(TAG, "Left eye at " + leftEyeX + ", " + leftEyeY);
                            break;
                        case Landmark.RIGHT_EYE:
                            rightEyeX = position.x;
                            rightEyeY = position.y;
                            Log.v(TAG, "Right eye at " + rightEyeX + ", " + rightEyeY);
                            break;
                        case Landmark.BOTTOM_MOUTH:
                            bottomMouthX = position.x;
                            bottomMouthY = position.y;
                            Log.v(TAG, "Bottom mouth at " + bottomMouthX + ", " + bottomMouthY);
                            break;
                        case Landmark.LEFT_MOUTH:
                            leftMouthX = position.x;
                            leftMouthY = position.y;
                            Log.v(TAG, "Left mouth at " + leftMouthX + ", " + leftMouthY);
                            break;
                        case Landmark.RIGHT_MOUTH:
                            rightMouthX = position.x;
                            rightMouthY = position.y;
                            Log.v(TAG, "Right mouth at " + rightMouthX + ", " + rightMouthY);
                            break;
                        case Landmark.NOSE_BASE:
                            baseNoseX = position.x;
                            baseNoseY = position.y;
                            Log.v(TAG, "Nose base at " + baseNoseX + ", " + baseNoseY);
                            break;
                        default:
                            Log.v(TAG, "landmark: " + landmark.getType());
                    }
                }
            }

            // Clearing half-detected pairs first keeps a -1 coordinate from entering the distance
            // and midpoint math.
            undetectPairs();

            double dx;
            double dy;

            // max minus min is the absolute difference: eyes at (100, 200) and (160, 208) give dx
            // 60 and dy 8, so eyeWidth = sqrt(3600 + 64), about 60.5. A cleared pair gives 0.
            dx = Math.max(leftEyeX, rightEyeX) - Math.min(leftEyeX, rightEyeX);
            dy = Math.max(leftEyeY, rightEyeY) - Math.min(leftEyeY, rightEyeY);

            eyeWidth = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

            dx = Math.max(leftMouthX, rightMouthX) - Math.min(leftMouthX, rightMouthX);
            dy = Math.max(leftMouthY, rightMouthY) - Math.min(leftMouthY, rightMouthY);
            mouthWidth = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

            // center point between the eyes
            centerX = (int) Math.abs((rightEyeX + leftEyeX) / 2);
            // With no eyes detected, both coordinates are -1, so each averages to -1 and abs turns
            // it into 1.
            centerY = (int) Math.abs((rightEyeY + leftEyeY) / 2);

            // rotate the landmarks so the face is level
            Face face = FaceUtils.getFirstFace(faces);
            Matrix transform = new Matrix();
            transform.setRotate(face.getEulerZ(), centerX, centerY);

            // The order of these pairs matters: the results are read back by index, 0 and 1 for
            // the left eye through 10 and 11 for the nose base.
            float[] pts = new float[] {
                    (float) leftEyeX,
                    (float) leftEyeY,
                    (float) rightEyeX,
                    (float) rightEyeY,
                    (float) leftMouthX,
                    (float) leftMouthY,
                    (float) rightMouthX,
                    (float) rightMouthY,
                    (float) bottomMouthX,
                    (float) bottomMouthY,
                    (float) baseNoseX,
                    (float) baseNoseY
            };

            // mapPoints rotates the array in place; undetected -1 coordinates are rotated too, so
            // level values for missing landmarks are no longer -1.
            transform.mapPoints(pts);

            levelLeftEyeX = pts[0];
            levelLeftEyeY = pts[1];
            levelRightEyeX = pts[2];
            levelRightEyeY = pts[3];
            levelLeftMouthX = pts[4];
            levelLeftMouthY = pts[5];
            levelRightMouthX = pts[6];
            levelRightMouthY = pts[7];
            levelBottomMouthX = pts[8];
            levelBottomMouthY = pts[9];
            levelBaseNoseX = pts[10];
            levelBaseNoseY = pts[11];

            // Whether a pair exists is tested on one right-side coordinate, which is enough
            // because undetectPairs clears all four of a pair together.
            eyeX = rightEyeX != -1 ? (double) ((levelRightEyeX + levelLeftEyeX) / 2) : -1;
            eyeY = rightEyeX != -1 ? (double) ((levelRightEyeY + levelLeftEyeY) / 2) : -1;
            mouthX = rightMouthX != -1 ? (double) ((levelRightMouthX + levelLeftMouthX) / 2) : -1;
            mouthY = rightMouthX != -1 ? (double) ((levelRightMouthY + levelLeftMouthY) / 2) : -1;

            // The midpoints are rotated back unless both pairs are missing.
            if (eyeX != -1 || mouthY != -1) {
                // rotate the level midpoints back to the face's orientation
                transform = new Matrix();
                transform.setRotate(-face.getEulerZ(), centerX, centerY);

                pts = new float[] {
                        (float) eyeX,
                        (float) eyeY,
                        (float) mouthX,
                        (float) mouthY
                };

                transform.mapPoints(pts);

                // Only a detected pair overwrites its midpoint, and the results are truncated to
                // whole pixels; noseLength is the level nose base Y minus this rotated-back eye Y.
                if (leftEyeX != -1) {
                    eyeX = (int) pts[0];
                    eyeY = (int) pts[1];
                    noseLength = levelBaseNoseY - eyeY;
                }

                if (leftMouthX != -1) {
                    mouthX = (int) pts[2];
                    mouthY = (int) pts[3];
                }
            }
        }

        /**
         * Chooses a center and width from the sticker's first tag, so the tag list must hold at
         * least one entry. An unlisted tag, or a case whose landmarks are missing, leaves x and y
         * at -1, which falls back to the center below.
         */
        private synchronized void adjustCoordinates(StickerInfoTarget stickerInfoTarget) {
            double x = -1;
            double y = -1;

            // Testing the left X alone is enough, because undetectPairs clears each pair as a
            // whole.
            boolean noEyes = leftEyeX == -1;
            boolean noMouth = leftMouthX == -1;
            Face face = FaceUtils.getFirstFace(faces);
            if (stickerInfoTarget != null && face != null) {
                Sticker serverSticker = stickerInfoTarget.getSticker();
                switch (serverSticker.getTags().get(0)) {
                    case "v2_hat_regular":
                        if (!noEyes) {
                            Matrix transform = new Matrix();
                            transform.setRotate(-face.getEulerZ(), centerX, centerY);

                            // Offsets the eye midpoint straight up by 1.8 eye widths, then rotates
                            // that point about the center by the negated roll: an eyeWidth of 60
                            // gives an offset of 108 pixels and a width of 198.
                            float[] pts = new float[] {
                                    (float) eyeX,
                                    (float) (eyeY - eyeWidth * 1.8),
                            };

                            transform.mapPoints(pts);

                            x = (int) pts[0];
                            y = (int) pts[1];
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 3.3);
                        }
                        break;
                    case "v2_tall_hat":
                        if (!noEyes) {
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 3.3);
                            Matrix transform = new Matrix();
                            transform.setRotate(-face.getEulerZ(), centerX, centerY);

                            // The same as the regular hat, but 2.4 eye widths above, for a taller
                            // sticker.
                            float[] pts = new float[] {
                                    (float) eyeX,
                                    (float) (eyeY - eyeWidth * 2.4),
                            };

                            transform.mapPoints(pts);

                            x = (int) pts[0];
                            y = (int) pts[1];
                        }
                        break;
                    case "v2_wide_hat":
                        if (!noEyes) {
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 4.3);
                            Matrix transform = new Matrix();
                            transform.setRotate(-face.getEulerZ(), centerX, centerY);

                            // A wider hat sits lower: 1.5 eye widths above, and 4.3 eye widths
                            // wide.
                            float[] pts = new float[] {
                                    (float) eyeX,
                                    (float) (eyeY - eyeWidth * 1.5),
                            };

                            transform.mapPoints(pts);

                            x = (int) pts[0];
                            y = (int) pts[1];
                        }
                        break;
                    case "v2_hat_neck":
                        if (!noEyes && baseNoseX != -1) {
                            x = eyeX;
                            // No rotation here: the point is straight below the eye midpoint by a
                            // fifth of the nose length.
                            y = (eyeY + noseLength * .2);
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 4);
                        }
                        break;
                    case "v2_hat_mouth":
                        if (!noEyes && baseNoseX != -1) {
                            x = eyeX;
                            y = (eyeY - noseLength);
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 3.4);
                        }
                        break;
                    case "v2_glasses":
                        if (!noEyes) {
                            x = (eyeX);
                            // Glasses center on the eye midpoint: an eyeWidth of 60 gives a width
                            // of 132.
                            y = (eyeY);
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 2.2);
                        }
                        break;
                    case "v2_mask_wide":
                        if (!noEyes && baseNoseX != -1) {
                            x = eyeX;
                            // Centered one nose length above the nose base.
                            y = (baseNoseY - noseLength);
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 3.5);
                        }
                        break;
                    case "v2_mid_mask":
                        if (!noEyes && baseNoseX != -1) {
                            x = eyeX;
                            y = (eyeY + noseLength * .5);
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 2.8);
                        }
                        break;
                    case "v2_full_mask":
                        if (!noEyes && baseNoseX != -1) {
                            x = eyeX;
                            y = (baseNoseY - noseLength);
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 3.3);
                        }
                        break;
                    case "v2_bigger_mask":
                        if (!noEyes) {
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 5);

                            Matrix transform = new Matrix();
                            transform.setRotate(-face.getEulerZ(), centerX, centerY);

                            // A quarter eye width below the eye midpoint, then rotated like the
                            // hats, at 5 eye widths wide.
                            float[] pts = new float[] {
                                    (float) eyeX,
                                    (float) (eyeY + eyeWidth * .25)
                            };

                            transform.mapPoints(pts);

                            x = (int) pts[0];
                            y = (int) pts[1];
                        }
                        break;
                    case "v2_mouth":
                        if (!noMouth) {
                            stickerInfoTarget.adjustedWidth = (int) (mouthWidth * 2.3);

                            // X comes from the bottom-lip landmark and Y from the mouth-corner
                            // midpoint: a mouthWidth of 40 gives a width of 92.
                            x = bottomMouthX;
                            y = (mouthY);
                        }
                        break;
                    case "v2_short_necklace":
                        // Needs eyes, mouth and nose; rotate is turned off so the necklace stays
                        // upright regardless of head tilt.
                        if (!noEyes && !noMouth && baseNoseX != -1) {
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 3);
                            stickerInfoTarget.rotate = false;

                            x = (eyeX);
                            y = (bottomMouthY + noseLength * 2.3);
                        }
                        break;
                    case "v2_neck_piece":
                        if (!noMouth) {
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 5);
                            stickerInfoTarget.rotate = false;
                            // The sticker's own height positions it: a height of 200 puts its
                            // center 90 pixels below the level bottom lip.
                            int newHeight = stickerInfoTarget.getNewHeight(stickerInfoTarget.adjustedWidth);

                            x = (float) (bottomMouthX);
                            y = (float) (levelBottomMouthY + newHeight * .45);
                        }
                        break;
                    case "v2_other_tall":
                        if (!noMouth && !noEyes) {
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 6);
                            Matrix transform = new Matrix();
                            transform.setRotate(-face.getEulerZ(), centerX, centerY);

                            // Starts from the level bottom-lip point and rotates it back with the
                            // face's roll.
                            float[] pts = new float[] {
                                    (float) levelBottomMouthX,
                                    (float) levelBottomMouthY
                            };

                            transform.mapPoints(pts);

                            x = (int) pts[0];
                            y = (int) pts[1];
                        }
                        break;
                    case "v2_other_wide":
                        if (!noEyes) {
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 10);

                            // Centered on the eyes, at ten eye widths wide.
                            x = eyeX;
                            y = eyeY;
                        }
                        break;
                    case "v2_long_necklace":
                        if (!noMouth) {
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 3);
                            stickerInfoTarget.rotate = false;

                            x = bottomMouthX;
                            // The center sits 3.7 nose lengths below the bottom lip, with no
                            // rotation.
                            y = bottomMouthY + noseLength * 3.7;
                        }
                        break;
                    case "v2_body_stickers":
                        if (!noEyes) {
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 10);

                            x = eyeX;
                            // Centered 1.1 eye widths below the eye midpoint.
                            y = eyeY + eyeWidth * 1.1;
                        }
                        break;
                    case "v2_mouth_chin":
                        if (!noMouth) {
                            stickerInfoTarget.adjustedWidth = (int) (mouthWidth * 2.3);
                            int newHeight = stickerInfoTarget.getNewHeight(stickerInfoTarget.adjustedWidth);

                            x = bottomMouthX;
                            // Shifted down by 35 percent of the sticker's height so it reaches
                            // below the mouth onto the chin.
                            y = mouthY + newHeight * 0.35;
                        }
                        break;
                    case "v2_long_hair":
                        if (!noEyes && baseNoseX != -1) {
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 4.2);

                            x = eyeX;
                            // Centered 2.1 nose lengths below the eyes, so the hair hangs past the
                            // face.
                            y = (eyeY + noseLength * 2.1);
                        }
                        break;
                    case "v2_long_beard":
                        if (!noMouth && !noEyes && baseNoseX != -1) {
                            stickerInfoTarget.adjustedWidth = (int) (eyeWidth * 2.5);

                            Matrix transform = new Matrix();
                            transform.setRotate(-face.getEulerZ(), centerX, centerY);

                            float[] pts = new float[] {
                                    (float) levelBaseNoseX,
                                    (float) ((mouthY + (mouthY - levelBaseNoseY) * 2.5))
                            };

                            transform.mapPoints(pts);

                            x = (int) pts[0];
                            y = (int) pts[1];
                        }
                        break;
                }

                // Both coordinates must be positive, so an unset -1 or a point past the top or
                // left edge, such as a hat ending at y = -20, falls back to the center.
                if (x > 0 && y > 0) {
                    mCoords.x = (int) x;
                    mCoords.y = (int) y;
                } else {
                    mCoords.x = centerX;
                    mCoords.y = centerY;
                }
            } else {
                mCoords.x = centerX;
                mCoords.y = centerY;
            }
        }

        // treat a pair as undetected when any of its coordinates is missing
        private void undetectPairs() {
            // The nose base and bottom lip are single points, so callers check them directly, for
            // example through baseNoseX.
            if (leftEyeX == -1 ||
                    leftEyeY == -1 ||
                    rightEyeX == -1 ||
                    rightEyeY == -1) {
                leftEyeX = -1;
                leftEyeY = -1;
                rightEyeX = -1;
                rightEyeY = -1;
            }

            if (leftMouthX == -1 ||
                    leftMouthY == -1 ||
                    rightMouthX == -1 ||
                    rightMouthY == -1) {
                leftMouthX = -1;
                leftMouthY = -1;
                rightMouthX = -1;
                rightMouthY = -1;
            }
        }
    }

    /**
     * One instance per sticker view, holding the view it acts on.
     */
    private class TrumpitDoubleTap implements GestureDetector.OnDoubleTapListener {

        private TouchImageView mSticker;

        public TrumpitDoubleTap(TouchImageView sticker) {
            mSticker = sticker;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.v(TAG, "addStickerToScreen --> onSingleTapConfirmed ");
            // Raises the tapped sticker, then asks the listener to raise the controls so they stay
            // above it; a listener must be set.
            mSticker.bringToFront();
            mListener.bringControlsForward();
            // Returning false leaves the event unconsumed.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.v(TAG, "addStickerToScreen --> onDoubleTap remove sticker");
            ((ViewGroup) mSticker.getParent()).removeView(mSticker);

            // Keeps hasStickers in line with the views still on screen; the removal above needs
            // the parent to be a ViewGroup.
            mVisibleStickerCount--;

            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    }
}
