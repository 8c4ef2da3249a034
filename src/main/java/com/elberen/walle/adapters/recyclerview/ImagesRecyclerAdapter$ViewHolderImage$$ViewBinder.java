/*
 * Binds the image row holder's background and unread-indicator fields to views found by id in its
 * item view, and returns an unbinder that later sets those same two fields back to null. Each
 * unbinder clears its holder once; a second unbind finds the target already null and throws.
 */
package com.elberen.walle.adapters.recyclerview;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elberen.walle.R;
import com.elberen.walle.widgets.TouchImageView;

// Generated code from Butter Knife. Do not modify!
public class ImagesRecyclerAdapter$ViewHolderImage$$ViewBinder<T extends ImagesRecyclerAdapter.ViewHolderImage> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The quoted field name is passed only for use in the error raised when the id is missing or
    // the view cannot be cast to the field's type.
    view = finder.findRequiredView(source, R.id.background, "field 'background'");
    target.background = finder.castView(view, R.id.background, "field 'background'");
    view = finder.findRequiredView(source, R.id.unreadMessagesIndicator, "field 'unreadIndicator'");
    target.unreadIndicator = finder.castView(view, R.id.unreadMessagesIndicator, "field 'unreadIndicator'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends ImagesRecyclerAdapter.ViewHolderImage> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.background = null;
      target.unreadIndicator = null;
    }
  }
}
