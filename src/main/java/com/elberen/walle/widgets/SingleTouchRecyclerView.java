/*
 * A RecyclerView that lets its layout manager scroll only while exactly one finger is down. On
 * each intercepted touch event it enables or disables scrolling on the
 * CustomSmoothScrollLayoutManager according to the event's pointer count, then uses the normal
 * interception. onTouchEvent just delegates to the superclass.
 */
package com.elberen.walle.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class SingleTouchRecyclerView extends RecyclerView {

    private static final String TAG = SingleTouchRecyclerView.class.getSimpleName();

    public SingleTouchRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // The layout manager must be a CustomSmoothScrollLayoutManager, or this cast throws
        // ClassCastException on the first touch.
        CustomSmoothScrollLayoutManager manager = (CustomSmoothScrollLayoutManager) getLayoutManager();
        if (e.getPointerCount() == 1) {
            Log.v(TAG, "one pointer");
            manager.setScrollEnabled(true);
        } else {
            Log.v(TAG, "more than one pointer");
            manager.setScrollEnabled(false);
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return super.onTouchEvent(e);
    }
}
