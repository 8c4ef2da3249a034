/*
 * Connects the image editor fragment's views and click handlers to a root view, and returns an
 * object that later undoes that connection. bind looks up each view by resource id as a required
 * view and casts it into the matching field on the target. For seven buttons it also stores the
 * raw view on the unbinder and attaches a debouncing click listener that forwards to the target's
 * handler method. The unbinder holds the target until unbind is called once; that call removes the
 * listeners and nulls every bound field. bind needs a source whose view hierarchy already contains
 * all these ids.
 */
package com.elberen.walle.image_editor;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elberen.walle.R;
import com.elberen.walle.widgets.TintableImageButton;
import com.elberen.walle.widgets.WhiteBoard;

/**
 * T is bounded by ImageEditorFragment so the fields and handler methods can be assigned and called
 * directly, and a subclass of the fragment can still use this binder.
 */
public class ImageEditorFragment$$ViewBinder<T extends ImageEditorFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    // Created before any lookup so each clickable view can be recorded on it as soon as it is
    // bound.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // mBlackScreen is declared as a plain View, so it needs no cast step.
    view = finder.findRequiredView(source, R.id.filter_black_screen, "field 'mBlackScreen'");
    target.mBlackScreen = view;
    view = finder.findRequiredView(source, R.id.displayImage_trash_button, "field 'mTrashButton'");
    target.mTrashButton = finder.castView(view, R.id.displayImage_trash_button, "field 'mTrashButton'");
    // The description names both the field and the handler, so a failed lookup reports everything
    // that depended on this id.
    view = finder.findRequiredView(source, R.id.displayImage_reset_button, "field 'mResetButton' and method 'onClickReset'");
    target.mResetButton = finder.castView(view, R.id.displayImage_reset_button, "field 'mResetButton'");
    // Keeping the raw view lets unbind remove the listener even though the target's own field is
    // nulled in the same pass.
    unbinder.resetButtonView = view;
    // The debouncing listener suppresses rapid repeat clicks, so a quick double tap does not run
    // the reset twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickReset(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.displayImage_text_button, "field 'mTextAddButton' and method 'onClickAddText'");
    target.mTextAddButton = finder.castView(view, R.id.displayImage_text_button, "field 'mTextAddButton'");
    unbinder.textAddButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // onClickAddText takes an ImageButton rather than a View, so castParam checks and casts
        // the clicked view before the call.
        target.onClickAddText(finder.<ImageButton>castParam(p0, "doClick", 0, "onClickAddText", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.displayImage_draw_button, "field 'mDrawButton' and method 'onClickDraw'");
    target.mDrawButton = finder.castView(view, R.id.displayImage_draw_button, "field 'mDrawButton'");
    unbinder.drawButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // Same cast pattern as the text button, since onClickDraw also keeps the clicked button as
        // an ImageButton.
        target.onClickDraw(finder.<ImageButton>castParam(p0, "doClick", 0, "onClickDraw", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.displayImage_filters_button, "field 'mFiltersButton' and method 'onClickFilterButton'");
    target.mFiltersButton = finder.castView(view, R.id.displayImage_filters_button, "field 'mFiltersButton'");
    unbinder.filtersButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickFilterButton(finder.<ImageButton>castParam(p0, "doClick", 0, "onClickFilterButton", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.displayImage_sticker_button, "field 'mStickerButton' and method 'onClickEmojis'");
    target.mStickerButton = finder.castView(view, R.id.displayImage_sticker_button, "field 'mStickerButton'");
    unbinder.stickerButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // onClickEmojis takes no argument, so the clicked view is dropped.
        target.onClickEmojis();
      }
    });
    view = finder.findRequiredView(source, R.id.displayImage_trumpit_button, "field 'mTrumpitButton' and method 'onClickOpenStickerToolbar'");
    target.mTrumpitButton = finder.castView(view, R.id.displayImage_trumpit_button, "field 'mTrumpitButton'");
    unbinder.trumpitButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // The button whose field is mTrumpitButton calls onClickOpenStickerToolbar, not a handler
        // named after the field.
        target.onClickOpenStickerToolbar();
      }
    });
    // The field mSendButton is bound to the id displayImage_next_button, and its handler is
    // onClickSend.
    view = finder.findRequiredView(source, R.id.displayImage_next_button, "field 'mSendButton' and method 'onClickSend'");
    target.mSendButton = finder.castView(view, R.id.displayImage_next_button, "field 'mSendButton'");
    unbinder.sendButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickSend();
      }
    });
    // From here on the views have no click handler, so only the field is set and nothing is stored
    // on the unbinder.
    view = finder.findRequiredView(source, R.id.editor_whiteboard, "field 'mWhiteBoard'");
    target.mWhiteBoard = finder.castView(view, R.id.editor_whiteboard, "field 'mWhiteBoard'");
    view = finder.findRequiredView(source, R.id.editor_color_toolbar, "field 'mColorSelectorToolbar'");
    target.mColorSelectorToolbar = finder.castView(view, R.id.editor_color_toolbar, "field 'mColorSelectorToolbar'");
    view = finder.findRequiredView(source, R.id.displayImage_progressBar, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.displayImage_progressBar, "field 'mProgressBar'");
    view = finder.findRequiredView(source, R.id.filter_editText, "field 'mEditText'");
    target.mEditText = finder.castView(view, R.id.filter_editText, "field 'mEditText'");
    view = finder.findRequiredView(source, R.id.imageEditor_stickerContainerFrameLayout, "field 'stickerContainer'");
    target.stickerContainer = finder.castView(view, R.id.imageEditor_stickerContainerFrameLayout, "field 'stickerContainer'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.editor_sticker_recyclerview, "field 'mStickerBarGeneral'");
    target.mStickerBarGeneral = finder.castView(view, R.id.editor_sticker_recyclerview, "field 'mStickerBarGeneral'");
    view = finder.findRequiredView(source, R.id.editor_emoji_recyclerview, "field 'mEmoji'");
    target.mEmoji = finder.castView(view, R.id.editor_emoji_recyclerview, "field 'mEmoji'");
    // The caller keeps this unbinder and must call unbind when the view goes away so the fragment
    // stops referring to the views.
    return unbinder;
  }

  /**
   * Protected hook, so a subclass binder can supply an unbinder subclass that clears more fields.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Holds the target plus the seven views that got listeners. The package-private fields are
   * filled directly by bind.
   */
  protected static class InnerUnbinder<T extends ImageEditorFragment> implements Unbinder {
    View resetButtonView;
    View textAddButtonView;
    View drawButtonView;
    View filtersButtonView;
    View stickerButtonView;
    View trumpitButtonView;
    View sendButtonView;
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Final, so every unbind passes the one-shot guard; subclasses extend unbind(T) instead.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      // Clearing the target is what makes a second call throw instead of touching views that are
      // already released.
      target = null;
    }

    /**
     * For each clickable view the listener is removed through the saved view before the field is
     * nulled, because the listener closures still refer to the target.
     */
    protected void unbind(T target) {
      target.mBlackScreen = null;
      target.mTrashButton = null;
      resetButtonView.setOnClickListener(null);
      target.mResetButton = null;
      textAddButtonView.setOnClickListener(null);
      target.mTextAddButton = null;
      drawButtonView.setOnClickListener(null);
      target.mDrawButton = null;
      filtersButtonView.setOnClickListener(null);
      target.mFiltersButton = null;
      stickerButtonView.setOnClickListener(null);
      target.mStickerButton = null;
      trumpitButtonView.setOnClickListener(null);
      target.mTrumpitButton = null;
      sendButtonView.setOnClickListener(null);
      target.mSendButton = null;
      target.mWhiteBoard = null;
      target.mColorSelectorToolbar = null;
      target.mProgressBar = null;
      target.mEditText = null;
      target.stickerContainer = null;
      target.toolbar = null;
      target.mStickerBarGeneral = null;
      target.mEmoji = null;
    }
  }
}
