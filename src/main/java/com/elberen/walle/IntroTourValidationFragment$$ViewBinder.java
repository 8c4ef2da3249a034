/*
 * Binds IntroTourValidationFragment's fields and click handlers to an inflated layout. bind finds
 * each required view by id, casts it to its field's type and stores it on the fragment. For the
 * five clickable views it also attaches a debouncing listener that forwards the click to the
 * fragment's handler. Those five views are kept on an InnerUnbinder, which bind returns so that
 * unbind can later detach their listeners and null the fragment's fields. bind must run before any
 * bound field is read, and unbind works once; a second call throws IllegalStateException.
 */
package com.elberen.walle;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elberen.walle.widgets.CountryView;

import me.philio.pinentry.PinEntryView;

/**
 * The type bound lets subclasses of the fragment reuse this binder, since it only touches members
 * declared on IntroTourValidationFragment.
 */
public class IntroTourValidationFragment$$ViewBinder<T extends IntroTourValidationFragment> implements ViewBinder<T> {
  /**
   * Every lookup uses findRequiredView, so a layout missing any of these ids fails here instead of
   * leaving a null field; the quoted text names the field or method for that error.
   */
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    // Protected hook so a subclass can supply its own InnerUnbinder subtype with extra cleanup.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.countryCode, "field 'countryCodeTextView' and method 'onCountryCodeClicked'");
    target.countryCodeTextView = finder.castView(view, R.id.countryCode, "field 'countryCodeTextView'");
    // Only clickable views are kept on the unbinder, because unbind needs the view itself to clear
    // its listener.
    unbinder.countryCodeView = view;
    // The debouncing listener drops rapid repeat clicks before doClick forwards to the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCountryCodeClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.phoneNumber, "field 'phoneNumberEditText'");
    target.phoneNumberEditText = finder.castView(view, R.id.phoneNumber, "field 'phoneNumberEditText'");
    view = finder.findRequiredView(source, R.id.phoneNumberVerifying, "field 'verifyingPhoneNumberLabel'");
    target.verifyingPhoneNumberLabel = finder.castView(view, R.id.phoneNumberVerifying, "field 'verifyingPhoneNumberLabel'");
    view = finder.findRequiredView(source, R.id.enterPhoneNumberContainer, "field 'enterNumberContainer'");
    target.enterNumberContainer = finder.castView(view, R.id.enterPhoneNumberContainer, "field 'enterNumberContainer'");
    view = finder.findRequiredView(source, R.id.autoValidationContainer, "field 'autoValidationContainer'");
    target.autoValidationContainer = finder.castView(view, R.id.autoValidationContainer, "field 'autoValidationContainer'");
    view = finder.findRequiredView(source, R.id.finishedContainer, "field 'finishedContainer'");
    target.finishedContainer = finder.castView(view, R.id.finishedContainer, "field 'finishedContainer'");
    view = finder.findRequiredView(source, R.id.notMyNumberBtn, "field 'notMyNumberButton' and method 'onNotMyNumberButtonClicked'");
    target.notMyNumberButton = finder.castView(view, R.id.notMyNumberBtn, "field 'notMyNumberButton'");
    unbinder.notMyNumberView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // castParam checks the clicked view against the TextView parameter of
        // onNotMyNumberButtonClicked and names that method and argument index if it doesn't fit.
        target.onNotMyNumberButtonClicked(finder.<TextView>castParam(p0, "doClick", 0, "onNotMyNumberButtonClicked", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.invalidCodeLabel, "field 'invalidCodeLabel'");
    target.invalidCodeLabel = finder.castView(view, R.id.invalidCodeLabel, "field 'invalidCodeLabel'");
    view = finder.findRequiredView(source, R.id.countryView, "field 'countryView' and method 'onCountryCodeClicked'");
    target.countryView = finder.castView(view, R.id.countryView, "field 'countryView'");
    unbinder.countryPickerView = view;
    // Same handler as countryCode, so tapping either the code or the flag opens the one picker.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCountryCodeClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.pinEntry, "field 'mPinEntryView'");
    target.mPinEntryView = finder.castView(view, R.id.pinEntry, "field 'mPinEntryView'");
    // sendCodeBtn and goBtn have only handlers and no fragment field, so nothing is assigned to
    // target here.
    view = finder.findRequiredView(source, R.id.sendCodeBtn, "method 'onSendCodeClicked'");
    unbinder.sendCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSendCodeClicked(finder.<Button>castParam(p0, "doClick", 0, "onSendCodeClicked", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.goBtn, "method 'onGoBtnClicked'");
    unbinder.goView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onGoBtnClicked(finder.<Button>castParam(p0, "doClick", 0, "onGoBtnClicked", 0));
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  /**
   * Holds the clickable views and the fragment until unbind, so listeners can be removed and
   * fields released.
   */
  protected static class InnerUnbinder<T extends IntroTourValidationFragment> implements Unbinder {
    View countryCodeView;

    View notMyNumberView;

    View countryPickerView;

    View sendCodeView;

    View goView;

    /**
     * Set to null by unbind, which is what marks the bindings as cleared.
     */
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Final so the double-unbind guard can't be skipped; subclasses extend unbind(T) instead.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Mirrors bind in the same order: each stored view loses its listener and each bound field is
     * nulled.
     */
    protected void unbind(T target) {
      countryCodeView.setOnClickListener(null);
      target.countryCodeTextView = null;
      target.phoneNumberEditText = null;
      target.verifyingPhoneNumberLabel = null;
      target.enterNumberContainer = null;
      target.autoValidationContainer = null;
      target.finishedContainer = null;
      notMyNumberView.setOnClickListener(null);
      target.notMyNumberButton = null;
      target.invalidCodeLabel = null;
      countryPickerView.setOnClickListener(null);
      target.countryView = null;
      target.mPinEntryView = null;
      sendCodeView.setOnClickListener(null);
      goView.setOnClickListener(null);
    }
  }
}
