/*
 * Binds the fragment's mDarkBackground field to the view with id
 * conversation_members_dark_background in the given source, and returns an unbinder that sets the
 * field back to null. findRequiredView fails when that view is absent, and its message names the
 * field. Unbinding works once: the target is then nulled, so a second unbind throws
 * IllegalStateException.
 */
package com.elberen.walle;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class ConversationMembersFragment$$ViewBinder<T extends ConversationMembersFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.conversation_members_dark_background, "field 'mDarkBackground'");
    target.mDarkBackground = view;
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends ConversationMembersFragment> implements Unbinder {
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
      target.mDarkBackground = null;
    }
  }
}
