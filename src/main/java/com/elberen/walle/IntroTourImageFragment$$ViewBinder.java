/*
 * Connects the register button in an IntroTourImageFragment's view to the fragment's
 * onRegisterButtonClicked and returns an unbinder that detaches it again. findRequiredView makes
 * the button mandatory, so a layout without R.id.registerButton fails when bind runs.
 * DebouncingOnClickListener drops repeat clicks that arrive in quick succession. InnerUnbinder
 * keeps the target and the button; unbind clears the listener and then the target.
 */
package com.elberen.walle;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class IntroTourImageFragment$$ViewBinder<T extends com.elberen.walle.IntroTourImageFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.registerButton, "method 'onRegisterButtonClicked'");
    unbinder.registerButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
          View p0
      ) {
        target.onRegisterButtonClicked(
          finder.<Button>castParam(p0, "doClick", 0, "onRegisterButtonClicked", 0)
        );
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends com.elberen.walle.IntroTourImageFragment> implements Unbinder {
    View registerButton;

    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // The target is nulled after the first unbind, so calling unbind a second time throws here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      registerButton.setOnClickListener(null);
    }
  }
}
