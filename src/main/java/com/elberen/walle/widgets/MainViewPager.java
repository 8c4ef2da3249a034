/*
 * Extends the support ViewPager with a lock flag. While the flag is set, both interception and
 * touch handling return false, so swipes between pages are ignored and touches pass on to children
 * or parents. Callers toggle the flag with lockScrolling and read it back with isLocked.
 */
package com.elberen.walle.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MainViewPager extends ViewPager {

    private boolean mIsScrollLocked = false;

    public MainViewPager(Context context) {
        super(context);
    }

    public MainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void lockScrolling(boolean isLocked){
        mIsScrollLocked = isLocked;
    }

    public boolean isLocked(){
        return mIsScrollLocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The check short-circuits, so while locked the superclass never sees the event and cannot
        // start a drag.
        return !mIsScrollLocked && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !mIsScrollLocked && super.onTouchEvent(event);
    }
}
