/*
 * Binds five views of a ConversationDetailActivity by resource id into its fields through
 * ButterKnife's Finder, then returns an unbinder that later sets the same five fields to null. The
 * unbinder holds the target until its first unbind call and then drops it, so a second call
 * throws.
 */
package com.elberen.walle;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class ConversationDetailActivity$$ViewBinder<T extends com.elberen.walle.ConversationDetailActivity> implements ViewBinder<T> {
  /**
   * Each view is looked up as required and then cast to its field's type. The description string
   * names the field, so a missing view or a wrong view type is reported against that field.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.coachmark_imageView, "field 'mImageView'");
    target.mImageView = finder.castView(view, R.id.coachmark_imageView, "field 'mImageView'");
    view = finder.findRequiredView(source, R.id.coachmark_title, "field 'mTitleTextView'");
    target.mTitleTextView = finder.castView(view, R.id.coachmark_title, "field 'mTitleTextView'");
    view = finder.findRequiredView(source, R.id.coachmark_subtitle, "field 'mSubtitleTextView'");
    target.mSubtitleTextView = finder.castView(view, R.id.coachmark_subtitle, "field 'mSubtitleTextView'");
    view = finder.findRequiredView(source, R.id.coachmarkLayout, "field 'mCoachmarkLayout'");
    target.mCoachmarkLayout = finder.castView(view, R.id.coachmarkLayout, "field 'mCoachmarkLayout'");
    view = finder.findRequiredView(source, R.id.heartAnimation, "field 'heartAnimation'");
    target.heartAnimation = finder.castView(view, R.id.heartAnimation, "field 'heartAnimation'");
    return unbinder;
  }

  /**
   * Being protected, this can be overridden to return an InnerUnbinder subclass that clears more
   * fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends com.elberen.walle.ConversationDetailActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A null target means unbind already ran for this binding.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Clears exactly the fields that bind assigned, so the activity's views can be released.
     */
    protected void unbind(T target) {
      target.mImageView = null;
      target.mTitleTextView = null;
      target.mSubtitleTextView = null;
      target.mCoachmarkLayout = null;
      target.heartAnimation = null;
    }
  }
}
