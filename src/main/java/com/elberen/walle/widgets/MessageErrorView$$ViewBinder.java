/*
 * Wires the two buttons of a MessageErrorView to its click handlers and returns an unbinder that
 * later detaches them. bind looks up btn_no and btn_yes in the source view and keeps each view in
 * the InnerUnbinder. It gives each button a debouncing listener that forwards to onClickNo or
 * onClickYes. unbind works once; because the first call clears target, a second call throws
 * IllegalStateException.
 */
package com.elberen.walle.widgets;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elberen.walle.R;

public class MessageErrorView$$ViewBinder<T extends com.elberen.walle.widgets.MessageErrorView> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView throws when the layout lacks this id, and the message names the onClickNo
    // method, so the layout and this binder must agree.
    view = finder.findRequiredView(source, R.id.btn_no, "method 'onClickNo'");
    unbinder.btnNoView = view;
    // The debouncing listener suppresses rapid repeat clicks before calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickNo(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_yes, "method 'onClickYes'");
    unbinder.btnYesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickYes(p0);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends com.elberen.walle.widgets.MessageErrorView> implements Unbinder {
    private T target;

    View btnNoView;
    View btnYesView;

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
     * Only the listeners are removed, because bind assigns no fields on the target.
     */
    protected void unbind(T target) {
      btnNoView.setOnClickListener(null);
      btnYesView.setOnClickListener(null);
    }
  }
}
