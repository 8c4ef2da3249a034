/*
 * Binds CoachMarkFragment's view fields by id from a root view and clears them again through the
 * returned Unbinder. The image view, title and subtitle are looked up as required, while extra1 is
 * looked up as optional, so a layout without it leaves mExtra1 null instead of failing. The
 * Unbinder holds the target only until its first unbind, after which another call throws
 * IllegalStateException.
 */
package com.elberen.walle.coaching;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elberen.walle.R;

public class CoachMarkFragment$$ViewBinder<T extends CoachMarkFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.coachmark_imageView, "field 'mImageView'");
    target.mImageView = finder.castView(view, R.id.coachmark_imageView, "field 'mImageView'");
    view = finder.findRequiredView(source, R.id.coachmark_title, "field 'mTitleTextView'");
    target.mTitleTextView = finder.castView(view, R.id.coachmark_title, "field 'mTitleTextView'");
    view = finder.findRequiredView(source, R.id.coachmark_subtitle, "field 'mSubtitleTextView'");
    target.mSubtitleTextView = finder.castView(view, R.id.coachmark_subtitle, "field 'mSubtitleTextView'");
    // A missing view is allowed here; the fragment checks mExtra1 for null before writing to it.
    view = finder.findOptionalView(source, R.id.extra1, null);
    target.mExtra1 = finder.castView(view, R.id.extra1, "field 'mExtra1'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends CoachMarkFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      // Nulling target afterwards makes unbind one-shot.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      // Clears every field bind set, extra1 included, so the fragment keeps no views after
      // unbinding.
      target.mImageView = null;
      target.mTitleTextView = null;
      target.mSubtitleTextView = null;
      target.mExtra1 = null;
    }
  }
}
