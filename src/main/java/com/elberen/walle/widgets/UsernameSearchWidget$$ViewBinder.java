/*
 * Connects a UsernameSearchWidget to its inflated views. bind looks up the username, cancel_button
 * and add_button views through the Finder and stores the first two in the widget's fields. It
 * attaches debounced click listeners that call onClickCancel and onClickAdd. The returned
 * InnerUnbinder keeps both button views so unbind can later clear the fields and detach the
 * listeners.
 */
package com.elberen.walle.widgets;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elberen.walle.R;

public class UsernameSearchWidget$$ViewBinder<T extends UsernameSearchWidget> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The description string names the binding in the error the Finder reports when the view is
    // missing.
    view = finder.findRequiredView(source, R.id.username, "field 'username'");
    target.username = finder.castView(view, R.id.username, "field 'username'");
    view = finder.findRequiredView(source, R.id.cancel_button, "field 'cancelButton' and method 'onClickCancel'");
    target.cancelButton = finder.castView(view, R.id.cancel_button, "field 'cancelButton'");
    // The view is kept on the unbinder so its listener can still be removed after
    // target.cancelButton is nulled.
    unbinder.cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancel(p0);
      }
    });
    // add_button has no field, so the unbinder holds the only reference needed to detach its
    // listener.
    view = finder.findRequiredView(source, R.id.add_button, "method 'onClickAdd'");
    unbinder.addButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAdd(p0);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends UsernameSearchWidget> implements Unbinder {
    private T target;

    View cancelButtonView;
    View addButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Nulling target after the first call makes any second unbind throw rather than touch
      // cleared fields.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.username = null;
      cancelButtonView.setOnClickListener(null);
      target.cancelButton = null;
      addButtonView.setOnClickListener(null);
    }
  }
}
