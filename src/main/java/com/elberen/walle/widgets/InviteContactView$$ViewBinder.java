/*
 * Binds the share button of an InviteContactView from its layout and returns an unbinder that
 * clears the field again. bind finds the required view by id and casts it into the field, and
 * unbinding is allowed only once.
 */
package com.elberen.walle.widgets;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elberen.walle.R;

public class InviteContactView$$ViewBinder<T extends InviteContactView> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // If the layout has no shareBtn id, the lookup fails with this field description.
    view = finder.findRequiredView(source, R.id.shareBtn, "field 'shareButton'");
    target.shareButton = finder.castView(view, R.id.shareBtn, "field 'shareButton'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends InviteContactView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // target is nulled after the first unbind, so a second call throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.shareButton = null;
    }
  }
}
