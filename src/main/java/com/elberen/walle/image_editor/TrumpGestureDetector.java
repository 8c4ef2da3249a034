/*
 * Lets a view be dragged with one finger, rotated, and deleted by releasing it over a trash drop
 * zone. onTouch passes each event to the rotation and move detectors, turns the raw finger
 * position into FrameLayout margins through an offset stored on ACTION_DOWN, and smooths large
 * jumps in those margins with stabilize. On ACTION_MOVE it sets mIsTrash from whether the finger
 * is inside the drop-zone rectangle, and on ACTION_UP it reads that flag to decide whether to
 * commit the view to the trash. The view's layout params must be FrameLayout.LayoutParams.
 */
package com.elberen.walle.image_editor;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elberen.walle.utils.UiUtils;
import com.elberen.walle.widgets.almeros_multitouch.MoveGestureDetector;

public class TrumpGestureDetector implements View.OnTouchListener {
    private static final String TAG = TrumpGestureDetector.class.getSimpleName();


    /**
     * Screen-space rectangle the raw finger position is tested against for trash hover.
     */
    private Rect mDropZoneRect;
    private RotationGestureDetector2 mRotateDetect2;
    private MoveGestureDetector mMoveDetector;
    /**
     * Offset from the view's left and top margins to the finger, taken on ACTION_DOWN.
     */
    private int mXDelta;
    private int mYDelta;

    public TrumpGestureDetector(Context context, final View v, UiUtils.DropZone dropZone, OnTrashCanEvent trashCanEvent) {
        if(dropZone != null) {
            // The rectangle is built after addBuffer(3), so it uses the drop zone's adjusted
            // bounds.
            dropZone.addBuffer(3);
            mDropZoneRect = new Rect(dropZone.getLeft(),
                    dropZone.getTop(),
                    dropZone.getLeft() + dropZone.getWidth(),
                    dropZone.getTop() + dropZone.getHeight());
        } else {
            Log.e(TAG, "DropZone error. Unknown location");
            // A one-pixel rectangle at the origin, so that contains() can only match the point (0,
            // 0).
            mDropZoneRect = new Rect(0, 0, 1, 1);
        }

        mOnTrashCanEvent = trashCanEvent;

        // Rotation is applied straight onto the view as the detector's current angle.
        mRotateDetect2 = new RotationGestureDetector2(new RotationGestureDetector2.OnRotationGestureListener() {
            @Override
            public void onRotation(RotationGestureDetector2 gestureDetector) {
                v.setRotation(gestureDetector.getAngle());
            }
        }, v);

        mMoveDetector = new MoveGestureDetector(context, new MoveListener());

        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDoubleTap());
        // This listener on v forwards only to the double-tap detector and returns its result.
        v.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Consumes every move; onTouch checks isInProgress() rather than reading the detector's
     * values.
     */
    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            return true;
        }
    }
    /**
     * Returns true so double taps count as handled, with no other effect.
     */
    public class GestureDoubleTap extends GestureDetector.SimpleOnGestureListener {
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
    }

    @Override
    public boolean onTouch(final View v, MotionEvent e) {
        // Centres the pivot so that rotation turns the view about its middle.
        v.setPivotX(v.getWidth() / 2);
        v.setPivotY(v.getHeight() / 2);

        mRotateDetect2.onTouchEvent(e);
        mMoveDetector.onTouchEvent(e);

        // Raw coordinates are screen-based, so they do not shift as the view's own margins change.
        final int X = (int) e.getRawX();
        final int Y = (int) e.getRawY();

        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) v.getLayoutParams();

        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if(mVelocityTracker != null) {
                    // Reset the velocity tracker back to its initial state.
                    mVelocityTracker.clear();
                }

                // Example: finger at raw (300, 500) with margins (100, 200) gives offsets (200,
                // 300); moving the finger to (350, 520) then targets margins (150, 220).
                mXDelta = X - lParams.leftMargin;
                mYDelta = Y - lParams.topMargin;

                // ACTION_DOWN and ACTION_MOVE call mOnTrashCanEvent without a null check, so a
                // listener must be given to the constructor.
                mOnTrashCanEvent.onTrashShow();

                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture hides the trash like UP but never commits.
                mIsTrash = false;
            case MotionEvent.ACTION_UP:
                if(mOnTrashCanEvent != null) {
                    mOnTrashCanEvent.onTrashCanDeactivate();
                    mOnTrashCanEvent.onTrashHide();

                    // mIsTrash holds the result of the most recent ACTION_MOVE, so a release over
                    // the zone commits the view.
                    if(mIsTrash) {
                        mOnTrashCanEvent.onTrashCanCommit(v);
                    }
                }

                if(mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // The view is repositioned only for single-finger moves the move detector
                // recognises, so two-finger rotation does not drag it.
                if(mMoveDetector.isInProgress() && e.getPointerCount() < 2) {
                    int prevX = lParams.leftMargin;
                    int prevY = lParams.topMargin;

                    // Each axis is stabilised on its own against its current margin.
                    lParams.leftMargin = stabilize(X - mXDelta, lParams.leftMargin, e);
                    lParams.topMargin = stabilize(Y - mYDelta, lParams.topMargin, e);

                    v.setLayoutParams(lParams);
                }

                // Tested against the finger position, not the view's bounds.
                if(mDropZoneRect != null && mDropZoneRect.contains(X, Y)) {
                    mOnTrashCanEvent.onTrashCanHover();
                    mIsTrash = true;
                } else {
                    mOnTrashCanEvent.onTrashCanDeactivate();
                    mIsTrash = false;
                }
        }

        // Records the pointer count so the next event can detect that a finger was lifted.
        mPreviousPointerCounter = e.getPointerCount();

        // Invalidates the parent so that it redraws after the view is moved or rotated.
        if(v.getParent() != null && (v.getParent() instanceof View)) {
            ((View)v.getParent()).invalidate();
        }

        return true;
    }

    /**
     * Pointer count of the previous event; starts at one finger.
     */
    private int mPreviousPointerCounter = 1;
    /**
     * Created lazily by stabilize and released on ACTION_UP or ACTION_CANCEL.
     */
    private VelocityTracker mVelocityTracker = null;

    /**
     * Chooses the next margin on one axis from the target absX and the current prevX. Example with
     * prevX 100: absX 120 (diff 20) returns 120; absX 150 moving at 300 px/s returns 150; absX 150
     * at 50 px/s returns 101; absX 400 (diff 300) returns 101.
     */
    private int stabilize(int absX, int prevX, MotionEvent e) {
        int diff = Math.abs(absX-prevX);
        int action = e.getAction();

        if(mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();

        // step one pixel towards the new value
        int stabilized;
        // Fallback one-pixel step toward the target, used when a jump is too large to take at
        // once.
        if(absX > prevX) stabilized = prevX + 1;
        else stabilized = prevX - 1;

        // a finger was lifted since the last event
        int pointerCount = e.getPointerCount();
        // True when fewer fingers are down than on the previous event.
        boolean isPointerCountLess = pointerCount < mPreviousPointerCounter;
        mPreviousPointerCounter = pointerCount;

        switch(action) {
            case MotionEvent.ACTION_MOVE:
                mVelocityTracker.addMovement(e);
                break;

            case MotionEvent.ACTION_DOWN:
                mVelocityTracker.clear();
                mVelocityTracker.addMovement(e);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mVelocityTracker.recycle();
                break;
        }

        // A large jump right after a finger lifts is reduced to a one-pixel step.
        if(diff > 35 && isPointerCountLess) return stabilized;

        // The unit 1000 gives velocities in pixels per second.
        mVelocityTracker.computeCurrentVelocity(1000);

        int pointerID = e.getPointerId(0);
        float velX = Math.abs(VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointerID));
        float velY = Math.abs(VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointerID));

        // After a finger lifts, a small jump is ignored and the margin stays where it is;
        // otherwise a small jump is taken in full, and a medium jump under 200 px is taken in full
        // only while the finger moves faster than 100 px/s on either axis.
        if(isPointerCountLess) return prevX;
        else if (diff <= 35) return absX;
        else if((velX > 100 || velY > 100) && diff < 200) return absX;

        return stabilized;
    }

    private OnTrashCanEvent mOnTrashCanEvent;
    /**
     * Set on each ACTION_MOVE, read on ACTION_UP, and cleared on ACTION_CANCEL.
     */
    private boolean mIsTrash = false;

    /**
     * Minimum extent for a position: a TextView gets the bounds of one glyph, while any other view
     * accepts every position.
     */
    private class SingleItemBox {
        int height = 0;
        int width = 0;

        boolean forceValid = false;

        public SingleItemBox(View v) {
            if (v instanceof TextView) {
                Rect singleTextBox = new Rect();
                String text = UiUtils.getEmijoFromUnicode(128522);

                ((TextView) v).getPaint().getTextBounds(text, 0, text.length(), singleTextBox);

                // Adds 100 px to each dimension of the measured glyph bounds.
                height = singleTextBox.height() + 100;
                width = singleTextBox.width() + 100;
            } else {
                forceValid = true;
            }
        }

        /**
         * Rejects a point if either coordinate is below the box size on its axis; for example,
         * with width 150, x = 120 fails whatever y is.
         */
        public boolean isValild(int x, int y) {
            if(forceValid) {
                return true;
            } else if(x < width || y < height) {
                return false;
            }

            return true;
        }
    }
}
