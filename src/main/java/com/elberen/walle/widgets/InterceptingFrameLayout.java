package com.elberen.walle.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.elberen.walle.coaching.CoachMarkFragment;

/**
 * Wraps a coach mark: it keeps every touch from its children and from the views below, and a
 * touch dismisses the mark through the callback.
 */
public class InterceptingFrameLayout extends FrameLayout {

    private CoachMarkFragment.CoachCallback mCoachCallback;

    public InterceptingFrameLayout(Context context) {
        super(context);
    }

    /**
     * May be null, in which case touches are still taken but nothing is dismissed.
     */
    public void setCoachCallback(CoachMarkFragment.CoachCallback coachCallback) {
        mCoachCallback = coachCallback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Quits on the first finger down; later events of the same touch are only consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mCoachCallback != null) {
            mCoachCallback.quit();
        }
        return true;
    }
}
