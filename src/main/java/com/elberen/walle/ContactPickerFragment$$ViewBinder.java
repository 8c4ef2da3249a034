/*
 * Connects a ContactPickerFragment to views in an inflated layout and later disconnects it. bind
 * looks up each of six views by resource id inside source, casts it to the field's declared type
 * and stores it on the target. It then returns an unbinder that holds the same target. Calling
 * unbind on that unbinder nulls all six fields. It may run only once, because a second call finds
 * its target cleared and throws.
 */
package com.elberen.walle;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elberen.walle.widgets.ResponseBar;

public class ContactPickerFragment$$ViewBinder<T extends com.elberen.walle.ContactPickerFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails with an error naming the field when the id is missing, so a layout
    // without any one of these six ids cannot be bound.
    view = finder.findRequiredView(source, R.id.sendBar, "field 'sendBar'");
    target.sendBar = finder.castView(view, R.id.sendBar, "field 'sendBar'");
    view = finder.findRequiredView(source, R.id.attachedImage, "field 'attachedImageView'");
    target.attachedImageView = finder.castView(view, R.id.attachedImage, "field 'attachedImageView'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.swipeToRefresh, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.swipeToRefresh, "field 'swipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.new_contacts_button, "field 'mNewContactsButton'");
    target.mNewContactsButton = finder.castView(view, R.id.new_contacts_button, "field 'mNewContactsButton'");
    view = finder.findRequiredView(source, R.id.title_prompt_container, "field 'mTitlePromptContainer'");
    target.mTitlePromptContainer = finder.castView(view, R.id.title_prompt_container, "field 'mTitlePromptContainer'");
    return unbinder;
  }

  /**
   * Protected so a subclass can supply an unbinder with further fields to clear; bind returns
   * whatever this gives back.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends com.elberen.walle.ContactPickerFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // The target is nulled only after the fields are cleared, so this check turns a repeat
      // unbind into an IllegalStateException instead of a second clearing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.sendBar = null;
      target.attachedImageView = null;
      target.toolbar = null;
      target.swipeRefreshLayout = null;
      target.mNewContactsButton = null;
      target.mTitlePromptContainer = null;
    }
  }
}
