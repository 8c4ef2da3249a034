/*
 * Wires the remove button inside a TitlePrompt's container so that a click calls remove on the
 * prompt, and keeps that button in the unbinder. The click goes through a debouncing listener, so
 * a rapid second tap is dropped. unbind detaches the listener from the stored button and may be
 * called only once.
 */
package com.elberen.walle;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class ContactPickerFragment$TitlePrompt$$ViewBinder<T extends com.elberen.walle.ContactPickerFragment.TitlePrompt> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.removeTitlePromptImageButton, "method 'remove'");
    // Stored here so unbind can later take the listener off this same view.
    unbinder.removeTitlePromptImageButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.remove();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends com.elberen.walle.ContactPickerFragment.TitlePrompt> implements Unbinder {
    private T target;

    View removeTitlePromptImageButton;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      removeTitlePromptImageButton.setOnClickListener(null);
    }
  }
}
