package com.elberen.walle.widgets;

import android.content.Context;

import com.elberen.walle.adapters.recyclerview.SmoothScrollLayoutManager;

/**
 * Layout manager of the thread's photo pager (SingleTouchRecyclerView). Scrolling can be switched
 * off, so a two-finger pinch zooms the picture instead of moving the pager.
 */
public class CustomSmoothScrollLayoutManager extends SmoothScrollLayoutManager {

    private boolean isScrollEnabled = true;

    public CustomSmoothScrollLayoutManager(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        isScrollEnabled = scrollEnabled;
    }

    @Override
    public boolean canScrollVertically() {
        return isScrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return isScrollEnabled && super.canScrollHorizontally();
    }
}
