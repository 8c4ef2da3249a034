package com.elberen.walle.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView whose picture can be pinched to zoom and dragged to pan while zoomed. At zoom 1 the
 * whole picture fits the view, centred. It is used for the thread's photo pager and for stickers.
 *
 * Taps go to the listener of setOnDoubleTapListener; a double tap does nothing else, so the
 * caller decides whether to zoom (doubleTapAnimation). On every touch the view handles it first,
 * then tells the OnTouchImageViewListener (with the scale detector that saw it), then calls the
 * listener given to setOnTouchListener, which is kept rather than replacing that handling.
 */
public class TouchImageView extends ImageView {

    private static final String TAG = TouchImageView.class.getSimpleName();

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 3f;
    private static final long ZOOM_ANIMATION_DURATION = 300;

    /**
     * Maps the drawable into the view; set on the ImageView with every change. Null while the
     * ImageView constructor runs, which already sets the drawable.
     */
    private Matrix mMatrix;
    private float mCurrentZoom = 1f;

    private TrumpScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private GestureDetector.OnDoubleTapListener mDoubleTapListener;
    private OnTouchListener mUserTouchListener;
    private OnTouchImageViewListener mTouchImageViewListener;
    private ValueAnimator mZoomAnimator;

    /**
     * Last position of the dragging finger; reset whenever the number of fingers changes, so the
     * picture does not jump.
     */
    private float mLastX;
    private float mLastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new TrumpScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleTouch(event);
                if (mTouchImageViewListener != null) {
                    mTouchImageViewListener.onMove(mScaleDetector);
                }
                if (mUserTouchListener != null) {
                    mUserTouchListener.onTouch(v, event);
                }
                return true;
            }
        });
        fitImage();
    }

    /**
     * Keeps the listener and calls it after this view's own touch handling.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        mUserTouchListener = l;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        mDoubleTapListener = listener;
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        mTouchImageViewListener = listener;
    }

    public float getCurrentZoom() {
        return mCurrentZoom;
    }

    public boolean isZoomed() {
        return Math.abs(mCurrentZoom - 1f) > 1E-3f;
    }

    /**
     * Zooms about the middle of the view, kept within 1 to 3; 1 shows the whole picture again.
     */
    public void setZoom(float zoom) {
        cancelZoomAnimation();
        if (clampZoom(zoom) == MIN_ZOOM) {
            fitImage();
        } else {
            zoomBy(zoom / mCurrentZoom, getWidth() / 2f, getHeight() / 2f);
        }
    }

    /**
     * Animates the zoom to the given level, keeping the point (x, y) of the view in place as far
     * as the picture's edges allow.
     */
    public void doubleTapAnimation(final float zoom, final float x, final float y) {
        cancelZoomAnimation();
        final float target = clampZoom(zoom);
        mZoomAnimator = ValueAnimator.ofFloat(mCurrentZoom, target);
        mZoomAnimator.setDuration(ZOOM_ANIMATION_DURATION);
        mZoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                zoomBy((Float) animation.getAnimatedValue() / mCurrentZoom, x, y);
            }
        });
        mZoomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Lands exactly on the fitted picture, free of rounding left by the steps.
                if (target == MIN_ZOOM && mZoomAnimator == animation) {
                    fitImage();
                }
            }
        });
        mZoomAnimator.start();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void cancelZoomAnimation() {
        if (mZoomAnimator != null) {
            ValueAnimator animator = mZoomAnimator;
            mZoomAnimator = null;
            animator.cancel();
        }
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /**
     * Back to zoom 1: the whole picture, scaled to fit and centred.
     */
    private void fitImage() {
        if (mMatrix == null) {
            return;
        }
        mCurrentZoom = MIN_ZOOM;
        mMatrix.reset();
        Drawable d = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            float scale = Math.min((float) viewWidth / d.getIntrinsicWidth(),
                    (float) viewHeight / d.getIntrinsicHeight());
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((viewWidth - d.getIntrinsicWidth() * scale) / 2f,
                    (viewHeight - d.getIntrinsicHeight() * scale) / 2f);
        }
        setImageMatrix(mMatrix);
    }

    /**
     * Multiplies the zoom by factor about (focusX, focusY), within 1 to 3, then keeps the picture
     * on screen.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        float newZoom = clampZoom(mCurrentZoom * factor);
        float applied = newZoom / mCurrentZoom;
        mCurrentZoom = newZoom;
        mMatrix.postScale(applied, applied, focusX, focusY);
        keepInBounds();
        setImageMatrix(mMatrix);
    }

    private void panBy(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
        keepInBounds();
        setImageMatrix(mMatrix);
    }

    /**
     * The picture's bounds in view coordinates, or null without a sized drawable.
     */
    private RectF getImageBounds() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return null;
        }
        RectF bounds = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(bounds);
        return bounds;
    }

    /**
     * A side smaller than the view is centred; a larger one may not leave a gap at either edge.
     */
    private void keepInBounds() {
        RectF bounds = getImageBounds();
        if (bounds == null) {
            return;
        }
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        mMatrix.postTranslate(correction(bounds.left, bounds.right, viewWidth),
                correction(bounds.top, bounds.bottom, viewHeight));
    }

    private static float correction(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    /**
     * True when the zoomed picture can still move by (dx, dy) along the larger of the two, that
     * is when the drag is not pushing against an edge it already reached.
     */
    private boolean canPan(float dx, float dy) {
        RectF bounds = getImageBounds();
        if (bounds == null || !isZoomed()) {
            return false;
        }
        if (Math.abs(dx) >= Math.abs(dy)) {
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            return dx > 0 ? bounds.left < 0 : bounds.right > viewWidth;
        } else {
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            return dy > 0 ? bounds.top < 0 : bounds.bottom > viewHeight;
        }
    }

    /**
     * Feeds both detectors and pans with one finger while zoomed. The list around the view (the
     * thread's pager) may take the gesture over unless the picture is zoomed and can still move
     * that way, or two fingers are pinching.
     */
    private void handleTouch(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelZoomAnimation();
                rememberPosition(event);
                disallowParentIntercept(isZoomed());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                rememberPosition(event);
                disallowParentIntercept(true);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays down becomes the one that drags.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(remaining);
                mLastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    float dx = event.getX() - mLastX;
                    float dy = event.getY() - mLastY;
                    if (isZoomed()) {
                        disallowParentIntercept(canPan(dx, dy));
                        panBy(dx, dy);
                    }
                }
                rememberPosition(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                disallowParentIntercept(false);
                break;
            default:
                break;
        }
    }

    private void rememberPosition(MotionEvent event) {
        mLastX = event.getX();
        mLastY = event.getY();
    }

    private void disallowParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Told of every touch on the view, after the view has handled it.
     */
    public interface OnTouchImageViewListener {
        void onMove(ScaleGestureDetector detector);
    }

    /**
     * Scale detector that keeps the last event it was given, for listeners that need the
     * pointers behind a scale.
     */
    public static class TrumpScaleGestureDetector extends ScaleGestureDetector {

        private MotionEvent mMotionEvent;

        public TrumpScaleGestureDetector(Context context, OnScaleGestureListener listener) {
            super(context, listener);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            mMotionEvent = event;
            return super.onTouchEvent(event);
        }

        public MotionEvent getMotionEvent() {
            return mMotionEvent;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            cancelZoomAnimation();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    /**
     * Hands taps to the double-tap listener; a single tap without one clicks the view.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mDoubleTapListener != null) {
                return mDoubleTapListener.onSingleTapConfirmed(e);
            }
            return performClick();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return mDoubleTapListener != null && mDoubleTapListener.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return mDoubleTapListener != null && mDoubleTapListener.onDoubleTapEvent(e);
        }
    }
}
