/*
 * Connects a ResponseBar to the views in its inflated layout. It looks up the sticker button, text
 * field, send button and camera button and casts each one into the target's field. The three
 * buttons also get debouncing click listeners that forward to the target's handler methods. The
 * returned InnerUnbinder keeps those three clickable views so that unbind can remove their
 * listeners and null all four target fields. Unbinding works once; a second call throws
 * IllegalStateException.
 */
package com.elberen.walle.widgets;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elberen.walle.R;

public class ResponseBar$$ViewBinder<T extends com.elberen.walle.widgets.ResponseBar> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.stickerBtn, "field 'mStickerButton' and method 'onClickStickersButton'");
    // castView throws, naming the field, when the found view is not a TintableImageButton.
    target.mStickerButton = finder.<TintableImageButton>castView(view, R.id.stickerBtn, "field 'mStickerButton'");
    unbinder.stickerBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStickersButton(p0);
      }
    });
    // The text field is only assigned and gets no click listener, so the unbinder keeps no view
    // for it.
    view = finder.findRequiredView(source, R.id.lpnSendBar_editText, "field 'mEditText'");
    target.mEditText = finder.<EditText>castView(view, R.id.lpnSendBar_editText, "field 'mEditText'");
    view = finder.findRequiredView(source, R.id.responseSendBtn, "field 'mResponseSendButton' and method 'onSendMesssageBtnClicked'");
    target.mResponseSendButton = finder.<TintableImageButton>castView(view, R.id.responseSendBtn, "field 'mResponseSendButton'");
    unbinder.responseSendBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendMesssageBtnClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.cameraBtn, "field 'mCameraButton' and method 'onClickCameraButton'");
    target.mCameraButton = finder.<TintableImageButton>castView(view, R.id.cameraBtn, "field 'mCameraButton'");
    unbinder.cameraBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCameraButton(p0);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends com.elberen.walle.widgets.ResponseBar> implements Unbinder {
    private T target;

    View stickerBtnView;
    View responseSendBtnView;
    View cameraBtnView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Clearing target makes a repeated unbind fail at the check above instead of touching
      // released views.
      target = null;
    }

    /**
     * Undoes bind in the same view order: listeners come off the three clickable views, and each
     * of the four fields assigned in bind goes back to null.
     */
    protected void unbind(T target) {
      stickerBtnView.setOnClickListener(null);
      target.mStickerButton = null;
      target.mEditText = null;
      responseSendBtnView.setOnClickListener(null);
      target.mResponseSendButton = null;
      cameraBtnView.setOnClickListener(null);
      target.mCameraButton = null;
    }
  }
}
