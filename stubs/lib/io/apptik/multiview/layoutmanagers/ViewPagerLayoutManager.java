package io.apptik.multiview.layoutmanagers;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ViewPagerLayoutManager of the apptik MultiView library, which can't be had
 * here: a LinearLayoutManager whose list pages one item at a time, like a ViewPager. When a drag
 * ends, adjust() moves on to the next or previous item once the drag has moved the item it began
 * on by a small share of its size, and back to that item otherwise. A fling pages one item in its
 * direction instead of scrolling freely.
 */
public class ViewPagerLayoutManager extends LinearLayoutManager {

    /**
     * Share of an item that a drag must move it before the list pages on.
     */
    private static final float PAGE_SHARE = 0.15f;

    /**
     * The list this manager lays out, from attach to detach; null otherwise.
     */
    protected RecyclerView mRecyclerView;

    /**
     * Position centred when the current drag began; NO_POSITION outside a drag.
     */
    private int mDragStartPosition = RecyclerView.NO_POSITION;

    /**
     * Sign of the fling that ended the drag (positive scrolls on, like a positive scroll delta);
     * 0 when the drag ended without one.
     */
    private int mFlingDirection = 0;

    /**
     * Takes the fling over, so the list pages once instead of flinging across many items.
     */
    private final RecyclerView.OnFlingListener mOnFlingListener = new RecyclerView.OnFlingListener() {
        @Override
        public boolean onFling(int velocityX, int velocityY) {
            if (mRecyclerView == null) {
                return false;
            }
            mFlingDirection = Integer.signum(getOrientation() == HORIZONTAL ? velocityX : velocityY);
            adjust();
            // A consumed fling leaves the list in its dragging state; with nothing to settle,
            // stopping it brings the state back to idle.
            if (mRecyclerView != null && mRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING) {
                mRecyclerView.stopScroll();
            }
            return true;
        }
    };

    public ViewPagerLayoutManager(Context context) {
        super(context);
    }

    public ViewPagerLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ViewPagerLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        mRecyclerView = view;
        view.setOnFlingListener(mOnFlingListener);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        if (view.getOnFlingListener() == mOnFlingListener) {
            view.setOnFlingListener(null);
        }
        mRecyclerView = null;
    }

    /**
     * Remembers the item a drag starts on and pages once the list comes to rest.
     */
    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
            mDragStartPosition = getCenterItemPosition();
            mFlingDirection = 0;
        } else if (state == RecyclerView.SCROLL_STATE_IDLE) {
            adjust();
        }
    }

    /**
     * Snaps straight away, with a smooth scroll, to the item the last drag or fling chose: the
     * next or previous one when the drag moved its first item more than PAGE_SHARE of its size
     * (or a fling went that way), else that item again. Without a drag it lines up the centred
     * item. The drag is forgotten afterwards, so calling it again only keeps the item in place.
     */
    protected void adjust() {
        if (mRecyclerView == null || getChildCount() == 0) {
            return;
        }
        // In a reversed layout the next position lies the other way.
        final int forward = getReverseLayout() ? -1 : 1;
        final int start = mDragStartPosition;
        final View startView = start != RecyclerView.NO_POSITION ? findViewByPosition(start) : null;
        int target;
        if (startView == null) {
            target = getCenterItemPosition();
        } else if (mFlingDirection != 0) {
            target = start + mFlingDirection * forward;
        } else {
            // Negative when the item moved towards the start edge, as scrolling on does.
            int moved = offsetFromStart(startView);
            int size = getOrientation() == HORIZONTAL
                    ? getDecoratedMeasuredWidth(startView) : getDecoratedMeasuredHeight(startView);
            if (moved < -PAGE_SHARE * size) {
                target = start + forward;
            } else if (moved > PAGE_SHARE * size) {
                target = start - forward;
            } else {
                target = start;
            }
        }
        mDragStartPosition = RecyclerView.NO_POSITION;
        mFlingDirection = 0;
        if (target == RecyclerView.NO_POSITION) {
            return;
        }
        target = Math.max(0, Math.min(getItemCount() - 1, target));

        View targetView = findViewByPosition(target);
        if (targetView != null) {
            int delta = offsetFromStart(targetView);
            if (getOrientation() == HORIZONTAL) {
                mRecyclerView.smoothScrollBy(delta, 0);
            } else {
                mRecyclerView.smoothScrollBy(0, delta);
            }
        } else {
            mRecyclerView.smoothScrollToPosition(target);
        }
    }

    /**
     * The child whose middle is nearest the middle of the list, or null without children.
     */
    public View getCenterItem() {
        final boolean horizontal = getOrientation() == HORIZONTAL;
        final int center = horizontal
                ? (getPaddingLeft() + getWidth() - getPaddingRight()) / 2
                : (getPaddingTop() + getHeight() - getPaddingBottom()) / 2;
        View nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childCenter = horizontal
                    ? (getDecoratedLeft(child) + getDecoratedRight(child)) / 2
                    : (getDecoratedTop(child) + getDecoratedBottom(child)) / 2;
            int distance = Math.abs(childCenter - center);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = child;
            }
        }
        return nearest;
    }

    /**
     * Adapter position of getCenterItem(), or NO_POSITION (-1) without one.
     */
    public int getCenterItemPosition() {
        View v = getCenterItem();
        return v != null ? getPosition(v) : RecyclerView.NO_POSITION;
    }

    /**
     * How far the child's start edge lies past the list's start edge, in pixels.
     */
    private int offsetFromStart(View child) {
        return getOrientation() == HORIZONTAL
                ? getDecoratedLeft(child) - getPaddingLeft()
                : getDecoratedTop(child) - getPaddingTop();
    }
}
