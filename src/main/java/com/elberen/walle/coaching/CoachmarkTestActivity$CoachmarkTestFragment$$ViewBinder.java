/*
 * Connects three buttons in CoachmarkTestFragment's view to its click methods and detaches those
 * listeners on unbind. Each button is looked up as required, its view kept on the Unbinder, and
 * given a DebouncingOnClickListener that calls the matching method on the target. unbind clears
 * the target after removing the listeners, so a second call throws IllegalStateException.
 */
package com.elberen.walle.coaching;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elberen.walle.R;

public class CoachmarkTestActivity$CoachmarkTestFragment$$ViewBinder<T extends CoachmarkTestActivity.CoachmarkTestFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.coachmark_test_frag_button2, "method 'onClickTestButton'");
    // Kept here so unbind can detach the listener later; the fragment holds no field for the
    // button.
    unbinder.testButton = view;
    // DebouncingOnClickListener ignores further clicks until the main thread has handled the
    // current one, so a quick double tap runs the method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTestButton();
      }
    });
    view = finder.findRequiredView(source, R.id.coach_test_lpn_swipe_btn, "method 'onClickResetLpnSwipe'");
    unbinder.lpnSwipeButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickResetLpnSwipe();
      }
    });
    view = finder.findRequiredView(source, R.id.coachmark_test_frag_button91, "method 'onClickResetButton'");
    unbinder.resetButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickResetButton();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends CoachmarkTestActivity.CoachmarkTestFragment> implements Unbinder {
    private T target;
    View testButton;
    View lpnSwipeButton;
    View resetButton;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Only the listeners are removed; this unbinder still references the three views.
     */
    protected void unbind(T target) {
      testButton.setOnClickListener(null);
      lpnSwipeButton.setOnClickListener(null);
      resetButton.setOnClickListener(null);
    }
  }
}
