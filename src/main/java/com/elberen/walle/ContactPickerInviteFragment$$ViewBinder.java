/*
 * Binds the invite fragment's toolbar and add-friends button from an inflated view into the
 * fragment's fields, and wires the button to the fragment's click handler. The returned unbinder
 * keeps the button view so that unbinding can detach the listener and null the same fields it set.
 */
package com.elberen.walle;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class ContactPickerInviteFragment$$ViewBinder<T extends ContactPickerInviteFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails with the quoted description if the layout lacks the id, so a missing
    // view surfaces at bind time rather than as a later null.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.add_friends_button1, "field 'mAddFriendsButton' and method 'onClickAddFriendsButton'");
    target.mAddFriendsButton = finder.castView(view, R.id.add_friends_button1, "field 'mAddFriendsButton'");
    unbinder.addFriendsButtonView = view;
    // The debouncing listener drops a click that arrives while the previous one is still being
    // handled, so a double tap sends the invites once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickAddFriendsButton();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder(target);
  }

  protected static class InnerUnbinder<T extends ContactPickerInviteFragment> implements Unbinder {
    private T target;

    View addFriendsButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind call is rejected because target was nulled by the first.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.toolbar = null;
      // Uses the stored view rather than target.mAddFriendsButton, because that field is the one
      // being cleared here.
      addFriendsButtonView.setOnClickListener(null);
      target.mAddFriendsButton = null;
    }
  }
}
