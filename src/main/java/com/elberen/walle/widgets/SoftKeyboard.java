package com.elberen.walle.widgets;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Opens and closes the soft keyboard for a layout and tells a callback when it shows or hides.
 * Besides its own open and close calls, it watches the layout: when the window's visible part
 * shrinks by more than a fifth of the screen, the keyboard is taken to be showing (the window
 * must resize for the keyboard, SOFT_INPUT_ADJUST_RESIZE), and when it grows back, hidden. Each
 * change is told once.
 */
public class SoftKeyboard implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = SoftKeyboard.class.getSimpleName();

    private final ViewGroup mLayout;
    private final InputMethodManager mInputMethodManager;
    private SoftKeyboardChanged mCallback;

    /**
     * What the callback was last told.
     */
    private boolean mShown = false;
    /**
     * What the layout last showed, kept apart so that a layout pass before the keyboard has come
     * up does not count as a hide.
     */
    private boolean mLayoutShowsKeyboard = false;

    public SoftKeyboard(ViewGroup layout, InputMethodManager inputMethodManager) {
        mLayout = layout;
        mInputMethodManager = inputMethodManager;
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setSoftKeyboardCallback(SoftKeyboardChanged callback) {
        mCallback = callback;
    }

    public void openSoftKeyboard() {
        if (!mShown) {
            mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            changed(true);
        }
    }

    public void closeSoftKeyboard() {
        mInputMethodManager.hideSoftInputFromWindow(mLayout.getWindowToken(), 0);
        if (mShown) {
            changed(false);
        }
    }

    /**
     * Stops watching the layout and telling the callback.
     */
    public void unRegisterSoftKeyboardCallback() {
        mLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        mCallback = null;
    }

    @Override
    public void onGlobalLayout() {
        int screenHeight = mLayout.getRootView().getHeight();
        if (screenHeight == 0) {
            return;
        }
        Rect visible = new Rect();
        mLayout.getWindowVisibleDisplayFrame(visible);
        boolean keyboardShows = screenHeight - visible.bottom > screenHeight / 5;
        if (keyboardShows != mLayoutShowsKeyboard) {
            mLayoutShowsKeyboard = keyboardShows;
            if (keyboardShows != mShown) {
                changed(keyboardShows);
            }
        }
    }

    private void changed(boolean shown) {
        mShown = shown;
        if (mCallback != null) {
            if (shown) {
                mCallback.onSoftKeyboardShow();
            } else {
                mCallback.onSoftKeyboardHide();
            }
        }
    }

    public interface SoftKeyboardChanged {
        void onSoftKeyboardHide();

        void onSoftKeyboardShow();
    }
}
