/*
 * Binds the conversation detail fragment's view fields to views found in an inflated layout, and
 * clears them again when asked. bind looks up each required view through the Finder, casts it to
 * the field's type and assigns it. It then gathers the send bar, the list and the toolbar into
 * uiElements, and returns an unbinder that holds the target. Calling unbind on that object nulls
 * the bound fields and drops the target, so a second call throws IllegalStateException.
 */
package com.elberen.walle;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import com.elberen.walle.widgets.ResponseBar;
import com.elberen.walle.widgets.SingleTouchRecyclerView;

/**
 * Generic over subclasses of the fragment, so a subclass can be bound with these same lookups.
 */
public class ConversationDetailFragment$$ViewBinder<T extends ConversationDetailFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is made through an overridable factory method, which lets a subclass supply an
    // InnerUnbinder that also clears its own fields.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // Each lookup passes a field description, which the Finder uses in its error message if the id
    // is absent from source.
    view = finder.findRequiredView(source, R.id.heartAnimation, "field 'heartAnimation'");
    target.heartAnimation = finder.castView(view, R.id.heartAnimation, "field 'heartAnimation'");
    view = finder.findRequiredView(source, android.R.id.list, "field 'messagesRecyclerView'");
    target.messagesRecyclerView = finder.castView(view, android.R.id.list, "field 'messagesRecyclerView'");
    view = finder.findRequiredView(source, R.id.backgroundRecyclerView, "field 'backgroundRecyclerView'");
    target.backgroundRecyclerView = finder.castView(view, R.id.backgroundRecyclerView, "field 'backgroundRecyclerView'");
    view = finder.findRequiredView(source, R.id.sendBar, "field 'mResponseBar'");
    target.mResponseBar = finder.castView(view, R.id.sendBar, "field 'mResponseBar'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.conversation_detail_leftGroup, "field 'mLeftConversationLayout'");
    target.mLeftConversationLayout = finder.castView(view, R.id.conversation_detail_leftGroup, "field 'mLeftConversationLayout'");
    // The same three ids bound to single fields above are looked up again, so the list holds the
    // send bar, the message list and the toolbar, in that order.
    target.uiElements = Utils.listOf(
        finder.<View>findRequiredView(source, R.id.sendBar, "field 'uiElements'"), 
        finder.<View>findRequiredView(source, android.R.id.list, "field 'uiElements'"), 
        finder.<View>findRequiredView(source, R.id.toolbar, "field 'uiElements'"));
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends ConversationDetailFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // This check is only reached when target has already been set to null by an earlier unbind.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Clearing the reference after the fields are nulled is what makes a repeated call fail on
      // the check above.
      target = null;
    }

    /**
     * Nulls every field that bind assigns, including the uiElements list.
     */
    protected void unbind(T target) {
      target.heartAnimation = null;
      target.messagesRecyclerView = null;
      target.backgroundRecyclerView = null;
      target.mResponseBar = null;
      target.mToolbar = null;
      target.mLeftConversationLayout = null;
      target.uiElements = null;
    }
  }
}
