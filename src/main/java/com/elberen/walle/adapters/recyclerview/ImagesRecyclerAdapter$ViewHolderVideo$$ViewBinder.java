/*
 * Binds the video row holder's progress bar, SurfaceView and unread indicator to views found by id
 * in its item view. It returns an unbinder that later nulls all three fields. createUnbinder is
 * the hook that makes that unbinder.
 */
package com.elberen.walle.adapters.recyclerview;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elberen.walle.R;

// Generated code from Butter Knife. Do not modify!
public class ImagesRecyclerAdapter$ViewHolderVideo$$ViewBinder<T extends ImagesRecyclerAdapter.ViewHolderVideo> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.videoView, "field 'videoView'");
    target.videoView = finder.castView(view, R.id.videoView, "field 'videoView'");
    view = finder.findRequiredView(source, R.id.unreadMessagesIndicator, "field 'unreadIndicator'");
    target.unreadIndicator = finder.castView(view, R.id.unreadMessagesIndicator, "field 'unreadIndicator'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends ImagesRecyclerAdapter.ViewHolderVideo> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Unbinding is one-shot: the target is nulled after clearing the fields, so calling unbind
     * again throws instead of touching a holder that is no longer owned.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.progressBar = null;
      target.videoView = null;
      target.unreadIndicator = null;
    }
  }
}
