/*
 * Extends the pager layout manager so that its adjust step runs only once per drag. The centre
 * item's position is recorded when dragging starts, and it is reset to -1 after adjust runs. The
 * centre item is the child found under the RecyclerView's midpoint.
 */
package com.elberen.walle.adapters.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import io.apptik.multiview.layoutmanagers.ViewPagerLayoutManager;

public class SmoothScrollLayoutManager extends ViewPagerLayoutManager {

  private static final String TAG = SmoothScrollLayoutManager.class.getSimpleName();
  
  /**
   * -1 means adjust has already run since the last drag. As an int field it starts at 0, so the
   * first adjust call runs.
   */
  protected int prevPosition;
  
  public SmoothScrollLayoutManager(Context context) {
      super( context);
  }

  private static final float MILLISECONDS_PER_INCH = 50f;
  
  @Override
  public void smoothScrollToPosition(
		  RecyclerView recyclerView,
          RecyclerView.State state,
          int position) {
	  
	  Log.d(TAG, "smoothScrollingToPosition: " + position);
	  super.smoothScrollToPosition(recyclerView, state, position);
  }
  
  @Override
  public void scrollToPosition(int position) {
	  super.scrollToPosition(position);
  }

  
  public SmoothScrollLayoutManager(Context context, AttributeSet attrs,
          int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
  }

  public SmoothScrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
      super(context, orientation, reverseLayout);
  }
  

  @Override
  protected void adjust() {
  	// Later adjust calls before the next drag do nothing.
  	if (prevPosition != -1) {
  		super.adjust();
      prevPosition = -1;
  	}
  }
  
  @Override
  public void onScrollStateChanged(int newState) {
  	// Only the start of a drag records a position; settling and idle leave it unchanged.
  	if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
  		prevPosition = getCenterItemPosition();
  	}
  	super.onScrollStateChanged(newState);
  }
  
  @Override
  public View getCenterItem(){
  	View v = null;
  	if(mRecyclerView != null){
  		// Centre of the RecyclerView in its own coordinates; for example, width 1080
  		// gives 540.
  		final int centerX = mRecyclerView.getWidth() / 2;
  		final int centerY = mRecyclerView.getHeight() / 2;
  		v = mRecyclerView.findChildViewUnder(centerX, centerY);
  	}
  	return v;
  }
  
  @Override
  public int getCenterItemPosition(){
  	// Stays -1 when no RecyclerView is attached.
  	int curPosition = -1;
  	if(mRecyclerView != null){
  		View v = getCenterItem();
  		if (mRecyclerView != null)
  			curPosition = mRecyclerView.getChildAdapterPosition(v);
  	}
  	return curPosition;
  }
}
