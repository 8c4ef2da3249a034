/*
 * Binds IntroTourUsernameFragment's views after its layout is inflated and undoes that binding
 * later. bind looks up each required view in the source, casts it onto the target's fields and
 * hooks the register button's clicks to onClickNext. It keeps the button on the returned unbinder
 * so the listener can be removed later. createUnbinder is the hook a subclass can override to
 * return a wider unbinder.
 */
package com.elberen.walle;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class IntroTourUsernameFragment$$ViewBinder<T extends IntroTourUsernameFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.username, "field 'usernameField'");
    target.usernameField = finder.castView(view, R.id.username, "field 'usernameField'");
    view = finder.findRequiredView(source, R.id.errorMessage, "field 'errorMessage'");
    target.errorMessage = finder.castView(view, R.id.errorMessage, "field 'errorMessage'");
    view = finder.findRequiredView(source, R.id.registerButton, "method 'onClickNext'");
    unbinder.registerButtonView = view;
    // Clicks go through ButterKnife's debouncing listener, which casts the clicked view to Button
    // before calling onClickNext.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onClickNext(finder.<Button>castParam(p0, "doClick", 0, "onClickNext", 0));
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends IntroTourUsernameFragment> implements Unbinder {
    private T target;

    View registerButtonView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Unbinding may happen only once: target is nulled afterwards, so a second call throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.usernameField = null;
      target.errorMessage = null;

      // Detaching the listener drops the anonymous class's reference to the fragment.
      registerButtonView.setOnClickListener(null);
    }
  }
}
