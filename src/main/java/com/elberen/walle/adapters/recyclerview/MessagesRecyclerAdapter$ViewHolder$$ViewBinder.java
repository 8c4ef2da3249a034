/*
 * Fills the view fields of a MessagesRecyclerAdapter.ViewHolder by looking each id up in the
 * inflated item view, then returns an unbinder that nulls the same fields. bind must run before
 * the holder's fields are read, and unbind may be called only once.
 */
package com.elberen.walle.adapters.recyclerview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elberen.walle.R;

public class MessagesRecyclerAdapter$ViewHolder$$ViewBinder<T extends MessagesRecyclerAdapter.ViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is made before any lookup and keeps the target until unbind clears it.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // A required lookup fails with the given field description when the id is absent from the
    // layout.
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = finder.castView(view, R.id.name, "field 'name'");
    view = finder.findRequiredView(source, R.id.message, "field 'message'");
    target.message = finder.castView(view, R.id.message, "field 'message'");
    view = finder.findRequiredView(source, R.id.timestamp, "field 'timestamp'");
    target.timestamp = finder.castView(view, R.id.timestamp, "field 'timestamp'");
    view = finder.findRequiredView(source, R.id.preview, "field 'preview'");
    target.preview = finder.castView(view, R.id.preview, "field 'preview'");
    // The error icon is optional, so a layout without it leaves error null; the adapter checks for
    // null before binding it.
    view = finder.findOptionalView(source, R.id.errorIcon, null);
    target.error = view;
    view = finder.findRequiredView(source, R.id.spacer, "field 'spacer'");
    target.spacer = view;
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /** Simple unbinder that nulls views. */
  protected static class InnerUnbinder<T extends MessagesRecyclerAdapter.ViewHolder>
      implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind throws, because the first one set target to null.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.name = null;
      target.message = null;
      target.timestamp = null;
      target.preview = null;
      target.error = null;
      target.spacer = null;
    }
  }
}
