/*
 * Connects the fragment's toolbar, username search field and results widget to views found by id,
 * and wires the done button's clicks to onClickDoneBtn. bind stores each view in the fragment's
 * field and returns an unbinder that keeps the done button. Calling unbind later nulls those
 * fields and removes the click listener; it may be called only once.
 */
package com.elberen.walle;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elberen.walle.widgets.UsernameSearchWidget;

public class ContactInviteFragment$$ViewBinder<T extends com.elberen.walle.ContactInviteFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // The unbinder is created first so the done button can be stored on it as soon as that button
    // is found.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.usernameSearch, "field 'usernameSearch'");
    target.usernameSearch = finder.castView(view, R.id.usernameSearch, "field 'usernameSearch'");
    view = finder.findRequiredView(source, R.id.resultsWidget, "field 'usernameResults'");
    target.usernameResults = finder.castView(view, R.id.resultsWidget, "field 'usernameResults'");
    view = finder.findRequiredView(source, R.id.doneBtn, "method 'onClickDoneBtn'");
    unbinder.doneBtnView = view;
    // DebouncingOnClickListener drops further clicks that arrive before the first one is handled,
    // so a double tap does not run onClickDoneBtn twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDoneBtn(p0);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends com.elberen.walle.ContactInviteFragment> implements Unbinder {
    private T target;

    View doneBtnView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // A second unbind call finds target already null and throws instead of clearing again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.toolbar = null;
      target.usernameSearch = null;
      target.usernameResults = null;

      doneBtnView.setOnClickListener(null);
    }
  }
}
