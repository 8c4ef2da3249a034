/*
 * Turns TouchImageView gestures into scaling of a sticker view. Each onMove records the sticker's
 * position, then either folds the view's zoom change into a running scale factor held between 0.3
 * and 3, or, when the view is not zoomed and is not being dragged, shrinks the sticker a fixed
 * step on a pinch-in. Drags are detected from the last three recorded positions.
 */
package com.elberen.walle.image_editor;

import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.elberen.walle.widgets.TouchImageView;

import java.util.ArrayList;
import java.util.List;

public class TrumpitOnTouchImageListener implements TouchImageView.OnTouchImageViewListener {

	private static final String TAG = TrumpitOnTouchImageListener.class.getSimpleName();
	/**
	 * Running product of the zoom changes applied, set as the view's scaleX and scaleY.
	 */
	private float mScaleFactor = 1;
	private float mPrevZoom = 1;
	private List<PointF> dragPath = new ArrayList<>();
	/**
	 * Zero means no span has been recorded yet.
	 */
	private float mPrevSpan = 0;

	private TouchImageView mSticker;

	public TrumpitOnTouchImageListener(TouchImageView sticker) {
		mSticker = sticker;
	}

	@Override
	public void onMove(ScaleGestureDetector detector) {
		if (detector == null) return;

		// Throws ClassCastException for any other detector type.
		TouchImageView.TrumpScaleGestureDetector trumpDetector = (TouchImageView.TrumpScaleGestureDetector) detector;
		MotionEvent motionEvent = trumpDetector.getMotionEvent();
		int count = motionEvent.getPointerCount();

		dragPath.add(new PointF(mSticker.getX(), mSticker.getY()));

		float currentZoom = mSticker.getCurrentZoom();
		if (!sameFloats(mPrevZoom, currentZoom)) {
			float temp = mScaleFactor;
			// With a factor of 2.5 and a zoom of 1.4 the product is 3.5, so the view zoom resets
			// to 1, the factor returns to 2.5, and mPrevZoom is left unchanged.
			mScaleFactor *= currentZoom;
			if ((mScaleFactor < .3f) || (mScaleFactor > 3)) {
				mSticker.setZoom(1f);
				mScaleFactor = temp;
			} else {
				mSticker.setScaleX(mScaleFactor);
				mSticker.setScaleY(mScaleFactor);
				mPrevZoom = currentZoom;
			}
		} else if (!mSticker.isZoomed() && !isDragging()) {
			float currSpan = detector.getCurrentSpan();
			if (sameFloats(mPrevSpan, 0)) {
				mPrevSpan = currSpan;
			}

			// Shrinks only while the factor stays at .3 or more, the same floor as above.
			if (!sameFloats(mPrevSpan, currSpan) && mPrevSpan > currSpan && count > 1
					&& mScaleFactor * 0.9876543f >= .3f) {
				// Starting from 1, 96 steps reach about 0.3035. A 97th would reach about 0.2998,
				// so the floor check stops it.
				float scaleFactor = 0.9876543f;
				mSticker.setZoom(scaleFactor);
				mScaleFactor *= scaleFactor;
				mSticker.setScaleX(mScaleFactor);
				mSticker.setScaleY(mScaleFactor);
			}

			// Stored on every call in this branch, so the next comparison is against the previous
			// event.
			mPrevSpan = currSpan;
		} else if (mSticker.isZoomed() && mScaleFactor > 3 && count == 2 && !isDragging()) {
			// Already past the zoom limit; ignore further zooming
		} else if (isDragging() || (count > 1 && mScaleFactor > 3)) {
			// Dragging, or multi-touch past the zoom limit; nothing to do
		} else if (count > 1 && mPrevSpan > detector.getCurrentSpan() && mScaleFactor * 0.9876543f >= .3f) {
			float scaleFactor = 0.9876543f;
			mSticker.setZoom(.9876543f);
			mScaleFactor *= scaleFactor;
			mSticker.setScaleX(mScaleFactor);
			mSticker.setScaleY(mScaleFactor);
		} else {
			Log.v(TAG, "onMove --> Unidentified Motion.");
		}
	}

	private boolean isDragging() {
		// Fewer than three positions count as not dragging.
		if (dragPath.size() < 3) return false;

		PointF pf3 = dragPath.get(dragPath.size() - 1);
		PointF pf2 = dragPath.get(dragPath.size() - 2);
		PointF pf1 = dragPath.get(dragPath.size() - 3);

		// prevent memory leak
		if (dragPath.size() > 1_000) {
			dragPath.clear();
			dragPath.add(pf1);
			dragPath.add(pf2);
			dragPath.add(pf3);
		}

		// Dragging means that the position changed in at least one of the last two moves.
		return !(equals(pf3, pf2) && equals(pf2, pf1));
	}

	private boolean sameFloats(float f1, float f2) {
		// The float spacing near 1 is about 1.2E-7, so away from zero this acts as an exact
		// equality test.
		return Math.abs(f1 - f2) < 1E-8f;
	}

	private boolean equals(PointF pointA, PointF pointB) {
		return sameFloats(pointA.x, pointB.x) && sameFloats(pointA.y, pointB.y);
	}
}
