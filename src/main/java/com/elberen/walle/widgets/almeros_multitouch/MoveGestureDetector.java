package com.elberen.walle.widgets.almeros_multitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Tells a listener when a drag begins, moves and ends. A drag is in progress from the first
 * finger down until the last finger up or a cancel.
 */
public class MoveGestureDetector {
    private static final String TAG = MoveGestureDetector.class.getSimpleName();

    private final OnMoveGestureListener mListener;
    private boolean mInProgress = false;

    /**
     * The context is not needed to follow a drag.
     */
    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        mListener = listener;
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    /**
     * Returns whether the listener took the event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInProgress = mListener.onMoveBegin(this);
                return mInProgress;

            case MotionEvent.ACTION_MOVE:
                return mInProgress && mListener.onMove(this);

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    mInProgress = false;
                    mListener.onMoveEnd(this);
                    return true;
                }
                return false;

            default:
                return mInProgress;
        }
    }

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);

        /**
         * Returning false ignores this drag until the next finger down.
         */
        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    /**
     * Takes every drag and does nothing with it; extend it to handle only some of the calls.
     */
    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }
}
