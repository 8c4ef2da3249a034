/*
 * Binds the two views a VideoEditorFragment needs from its inflated layout and returns an unbinder
 * that later clears them. bind looks up each required view by id, casts it into the target's
 * field, and hands back an InnerUnbinder built through the overridable createUnbinder hook.
 */
package com.elberen.walle.video;

import android.view.TextureView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elberen.walle.R;
import com.elberen.walle.widgets.TintableImageButton;

public class VideoEditorFragment$$ViewBinder<T extends VideoEditorFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails with the given field description when the id is absent, so a layout
    // without videoView or sendVideo cannot be bound.
    view = finder.findRequiredView(source, R.id.videoView, "field 'videoView'");
    target.videoView = finder.castView(view, R.id.videoView, "field 'videoView'");
    view = finder.findRequiredView(source, R.id.sendVideo, "field 'sendVideoBtn'");
    target.sendVideoBtn = finder.castView(view, R.id.sendVideo, "field 'sendVideoBtn'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends VideoEditorFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Unbinding works once: the target is nulled after the first call, so a second call throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.videoView = null;
      target.sendVideoBtn = null;
    }
  }
}
