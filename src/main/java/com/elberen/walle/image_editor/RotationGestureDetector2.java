package com.elberen.walle.image_editor;

import android.view.MotionEvent;
import android.view.View;

/**
 * Follows the line between the first two fingers on a view and reports the rotation the view
 * should have: its rotation when the second finger went down, plus the degrees that line has
 * turned since.
 */
public class RotationGestureDetector2 {
    private static final String TAG = RotationGestureDetector2.class.getSimpleName();
    private static final int INVALID_POINTER_ID = -1;

    private final OnRotationGestureListener mListener;
    private final View mView;

    private int mFirstPointerId = INVALID_POINTER_ID;
    private int mSecondPointerId = INVALID_POINTER_ID;
    private float mStartLineAngle;
    private float mStartViewRotation;
    private float mAngle;

    public RotationGestureDetector2(OnRotationGestureListener listener, View view) {
        mListener = listener;
        mView = view;
    }

    /**
     * The rotation, in degrees, to give the view.
     */
    public float getAngle() {
        return mAngle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mFirstPointerId = event.getPointerId(event.getActionIndex());
                mSecondPointerId = INVALID_POINTER_ID;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (mFirstPointerId != INVALID_POINTER_ID && mSecondPointerId == INVALID_POINTER_ID) {
                    mSecondPointerId = event.getPointerId(event.getActionIndex());
                    float angle = lineAngle(event);
                    if (Float.isNaN(angle)) {
                        mSecondPointerId = INVALID_POINTER_ID;
                    } else {
                        mStartLineAngle = angle;
                        mStartViewRotation = mView.getRotation();
                        mAngle = mStartViewRotation;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mFirstPointerId != INVALID_POINTER_ID && mSecondPointerId != INVALID_POINTER_ID) {
                    float angle = lineAngle(event);
                    if (!Float.isNaN(angle)) {
                        mAngle = mStartViewRotation + turn(mStartLineAngle, angle);
                        if (mListener != null) {
                            mListener.onRotation(this);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting either of the two fingers ends the rotation; a finger still down becomes
                // the first one, so a new second finger starts a new rotation.
                int liftedId = event.getPointerId(event.getActionIndex());
                if (liftedId == mSecondPointerId) {
                    mSecondPointerId = INVALID_POINTER_ID;
                } else if (liftedId == mFirstPointerId) {
                    mFirstPointerId = mSecondPointerId;
                    mSecondPointerId = INVALID_POINTER_ID;
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mFirstPointerId = INVALID_POINTER_ID;
                mSecondPointerId = INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    /**
     * Direction, in degrees clockwise on screen, of the line from the first finger to the second,
     * or NaN when either finger is missing. The touch points are in the view's own coordinates,
     * which turn with the view, so they are first mapped through the view's matrix into its
     * parent's frame.
     */
    private float lineAngle(MotionEvent event) {
        int first = event.findPointerIndex(mFirstPointerId);
        int second = event.findPointerIndex(mSecondPointerId);
        if (first < 0 || second < 0) {
            return Float.NaN;
        }
        float[] points = {event.getX(first), event.getY(first), event.getX(second), event.getY(second)};
        mView.getMatrix().mapPoints(points);
        return (float) Math.toDegrees(Math.atan2(points[3] - points[1], points[2] - points[0]));
    }

    /**
     * The shortest turn from one direction to another, in -180..180 degrees.
     */
    private static float turn(float from, float to) {
        float delta = (to - from) % 360f;
        if (delta > 180f) {
            delta -= 360f;
        } else if (delta < -180f) {
            delta += 360f;
        }
        return delta;
    }

    public interface OnRotationGestureListener {
        void onRotation(RotationGestureDetector2 gestureDetector);
    }
}
