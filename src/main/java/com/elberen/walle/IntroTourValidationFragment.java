/*
 * Runs the phone-number validation step of an intro flow. The user picks a country and enters a
 * number, which is checked with libphonenumber, transformed and passed to ValidationCallbacks. A
 * code typed into the pin view is passed on the same way once it reaches four characters. Which
 * panel shows is set by setValidationMode: at start from saved preferences, and afterwards from
 * ValidationModeEvents received on the EventBus between onStart and onStop. Views are bound in
 * onCreateView and used from onActivityCreated on, and the host activity must implement both
 * callback interfaces.
 */
package com.elberen.walle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.localytics.android.Localytics;
import com.mobileapptracker.MobileAppTracker;
import com.elberen.walle.analytics.LocalyticsUtils;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.events.validation.ValidationCodeEvent;
import com.elberen.walle.events.validation.ValidationModeEvent;
import com.elberen.walle.events.validation.ValidationModeEvent.ValidationMode;
import com.elberen.walle.utils.PhoneUtils;
import com.elberen.walle.widgets.CountryView;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import me.philio.pinentry.PinEntryView;

/**
 * TextWatcher is for the pin view, which submits a code from afterTextChanged;
 * CountryPickerListener receives the picker's choice in onSelectCountry.
 */
public class IntroTourValidationFragment extends ButterFragment implements CountryPickerListener, TextWatcher {

    private static final String TAG = IntroTourValidationFragment.class.getSimpleName();

    /**
     * Every call site checks for null first, so with no callbacks set a valid number or code is
     * simply not passed on.
     */
    public interface ValidationCallbacks {

        void onPhoneNumberEntered(String number);
        void onValidationCodeEntered(String code);
    }


    /**
     * Fields are filled by the ViewBinder and nulled again on unbind, which is why some later code
     * checks them for null.
     */
    @BindView(R.id.countryCode)
    TextView countryCodeTextView;

    @BindView(R.id.countryView)
    CountryView countryView;

    @BindView(R.id.phoneNumber)
    EditText phoneNumberEditText;

    @BindView(R.id.phoneNumberVerifying)
    TextView verifyingPhoneNumberLabel;

    @BindView(R.id.enterPhoneNumberContainer)
    LinearLayout enterNumberContainer;

    @BindView(R.id.autoValidationContainer)
    ViewGroup autoValidationContainer;

    @BindView(R.id.finishedContainer)
    RelativeLayout finishedContainer;

    @BindView(R.id.notMyNumberBtn)
    TextView notMyNumberButton;

    @BindView(R.id.invalidCodeLabel)
    TextView invalidCodeLabel;

    @BindView(R.id.pinEntry)
    PinEntryView mPinEntryView;


    /**
     * Kept so it can be removed when onSelectCountry swaps in a region-specific watcher; otherwise
     * two watchers would format the same text.
     */
    private PhoneNumberFormattingTextWatcher formattingTextWatcher;

    private ValidationCallbacks mValidationCallbacks = null;
    /**
     * Both are set from the host activity in onAttach.
     */
    private IntroTourCallbacks mIntroTourCallbacks = null;

    public static IntroTourValidationFragment newInstance(Bundle args) {

        IntroTourValidationFragment fragment = new IntroTourValidationFragment();
        // A null argument becomes an empty Bundle, so getArguments never returns null for this
        // fragment.
        fragment.setArguments(args == null ? new Bundle() : args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated");

        formattingTextWatcher = new PhoneNumberFormattingTextWatcher();
        phoneNumberEditText.addTextChangedListener(formattingTextWatcher);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // check if we have a phone number
        Phonenumber.PhoneNumber phoneNumber = PhoneUtils.getReportedPhoneNumber(getActivity());
        // A reported number prefills both fields. Otherwise, unless a code was already sent, the
        // country comes from the SIM, and if there is no SIM country the picker opens.
        if( phoneNumber != null ) {
            PhoneNumberUtil.getInstance();
            countryCodeTextView.setInputType(InputType.TYPE_CLASS_PHONE);
            countryCodeTextView.setText("+" + phoneNumber.getCountryCode());

            // For a reported number with country code 44, the code field shows "+44" and this
            // field shows only the national part.
            phoneNumberEditText.setText(PhoneUtils.getPhoneNumberWithoutCountryCode(phoneNumber));
            phoneNumberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (!prefs.getBoolean("validationCodeSent", false)) {

            String isoCode = PhoneUtils.getCountryCodeFromSim(getActivity());
            if ( isoCode != null ) {
                onSelectCountry(isoCode, isoCode);
            } else {
                // performClick runs onCountryCodeClicked, so the picker opens at once.
                countryCodeTextView.performClick();
            }
        }

        // Added after the prefill above, so only typing into the pin view triggers
        // afterTextChanged.
        mPinEntryView.addTextChangedListener(this);

        final boolean validationCodeSent = prefs.getBoolean("validationCodeSent", false);
        final boolean isValidated = prefs.getBoolean("validated", false);

        // Validated takes priority: if both flags are true, the finished panel is shown, not the
        // pin entry.
        if ( isValidated ) {
            setValidationMode(ValidationMode.VALIDATED);
        } else if ( validationCodeSent ) {
            setValidationMode(ValidationMode.PENDING_VALIDATION);
        } else {
            setValidationMode(ValidationMode.ENTER_NUMBER);
        }

        LocalyticsUtils.tagFirstTimeEvent(getActivity(), "Intro_Tour_Validation_Fragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_intro_tour_validation, container, false);

        // Binding has to come first, because the next line reads the bound notMyNumberButton.
        setUnbinder(ButterKnife.bind(this, root));

        // The underline flag is OR'd into the existing paint flags so no other flag is lost.
        notMyNumberButton.setPaintFlags(notMyNumberButton.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);

        return root;
    }

    @OnClick(R.id.sendCodeBtn)
    void onSendCodeClicked(Button b) {
        LocalyticsUtils.tagFirstTimeEvent(b.getContext(), LocalyticsUtils.addEventFlags(b.getContext(), "Intro_Tour_Manually_Entered_Phone_Number"));
        LocalyticsUtils.tagFirstTimeEvent(b.getContext(), "Intro_Tour_Manually_Entered_Phone_Number");

        PhoneNumberUtil util = PhoneNumberUtil.getInstance();

        // Only digits are kept, so "+44" becomes "44". An empty field opens the picker instead,
        // because parseInt fails on an empty string.
        String countryCode = countryCodeTextView.getText().toString().trim().replaceAll("\\D","");
        if ( countryCode.isEmpty() ) {
            countryCodeTextView.performClick();
            return;
        }
        // After the digit filter, "+44" gives 44, and libphonenumber maps that to the region "GB",
        // against which the national number is parsed.
        String regionCode = util.getRegionCodeForCountryCode(Integer.parseInt(countryCode));
        String number = phoneNumberEditText.getText().toString();
        try {
            // Text that can't be parsed throws NumberParseException, and a parsed but invalid
            // number takes the else branch; both show the same dialog.
            Phonenumber.PhoneNumber parsedNumber = util.parse(number, regionCode);

            if ( util.isValidNumber(parsedNumber) ) {

                String formattedNumber = PhoneUtils.getE164FormattedNumber(parsedNumber);
                // The callback gets this transformed string, not the plain E.164 value.
                String postRegistrationTransformedNumber = PhoneUtils.applyRegistrationTransformations(formattedNumber);

                if ( mValidationCallbacks != null ) {
                    mValidationCallbacks.onPhoneNumberEntered(postRegistrationTransformedNumber);
                }
            } else {
                showInvalidPhoneNumberDialog(countryCode);
            }
        } catch (NumberParseException e) {
            showInvalidPhoneNumberDialog(countryCode);
        }
    }

    private void showInvalidPhoneNumberDialog(String countryCode) {
        LocalyticsUtils.tagFirstTimeEvent(getActivity(), "Intro_Tour_Entered_Malformed_Number");


        PhoneNumberUtil util = PhoneNumberUtil.getInstance();

        // getExampleNumber can return null, so the example line is added only when one exists.
        Phonenumber.PhoneNumber examplePhoneNumber = util.getExampleNumber(util.getRegionCodeForCountryCode(Integer.parseInt(countryCode)));


        String message = getString(R.string.invalid_phone_number_message);
        if (examplePhoneNumber != null) {
            String formattedPhoneNumber = util.format(examplePhoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            message += "\n\n" + "Example phone number: " + formattedPhoneNumber;
        }

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
        dlgBuilder.setTitle(getString(R.string.invalid_phone_number_title));
        dlgBuilder.setMessage(message);
        // A null listener makes OK simply dismiss the dialog.
        dlgBuilder.setPositiveButton(android.R.string.ok, null);

        dlgBuilder.show();

    }

    @OnClick(R.id.goBtn)
    void onGoBtnClicked(Button b) {
        // Relies on onAttach having set mIntroTourCallbacks from the activity.
        mIntroTourCallbacks.nextStep();
    }

    @OnClick(R.id.notMyNumberBtn)
    void onNotMyNumberButtonClicked(TextView b) {

        LocalyticsUtils.setHasRetriedNumber(b.getContext());
        Localytics.tagScreen("Intro_Tour_Not_My_Number");
        LocalyticsUtils.tagFirstTimeEvent(b.getContext(), "Intro_Tour_Not_My_Number");

        // The mode change is posted, not applied directly, so it reaches setValidationMode through
        // onEventMainThread like any other mode event.
        EventBus.getDefault().post(new ValidationModeEvent(ValidationMode.ENTER_NUMBER));

        // Null check because the label is cleared when the views are unbound.
        if (invalidCodeLabel != null) {
            invalidCodeLabel.setVisibility(View.INVISIBLE);
        }
    }


    @OnClick({R.id.countryCode, R.id.countryView})
    void onCountryCodeClicked(View clickedView) {

        CountryPicker picker = CountryPicker.newInstance(clickedView.getContext().getString(R.string.intro_tour_country_picker_title));
        picker.setListener(this);
        // The tag "COUNTRY_PICKER" is how onSelectCountry finds this dialog to remove it.
        picker.show(getChildFragmentManager(), "COUNTRY_PICKER");
    }


    private void startValidationRequest(String code) {
        if ( mValidationCallbacks != null ) {
            // The code is trimmed before it is handed on.
            mValidationCallbacks.onValidationCodeEntered(code.trim());
        }
        // Hides any earlier invalid-code message once a new code is submitted.
        invalidCodeLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * EventBus calls onEventMainThread on the main thread, which these view updates need.
     */
    public void onEventMainThread(ValidationModeEvent event) {
        setValidationMode(event.getMode());
    }


    public void onEventMainThread(ValidationCodeEvent event) {
        // Cleared first so the incoming code replaces any digits already typed.
        mPinEntryView.clearText();
        mPinEntryView.setText(event.getValidationCode());
    }

    public void setValidationMode(ValidationMode mode) {

        // Hides the keyboard and both entry panels before showing the one that fits the mode.
        hideSoftKeyboard(getActivity());

        enterNumberContainer.setVisibility(View.GONE);
        autoValidationContainer.setVisibility(View.GONE);

        switch(mode) {

            case ENTER_NUMBER:
                enterNumberContainer.setVisibility(View.VISIBLE);
                LocalyticsUtils.tagFirstTimeEvent(getActivity(), LocalyticsUtils.addEventFlags(getActivity(), "Intro_Tour_Enter_Number_Screen"));
                break;

            case PENDING_VALIDATION: {

                // Shows the stored number from OperationUtils, not the text in the entry field.
                String e164Phonenumber = OperationUtils.getPhoneNumber(getActivity());
                verifyingPhoneNumberLabel.setText(PhoneUtils.getDisplayFormattedPhoneNumber(getActivity(), e164Phonenumber, Locale.getDefault()));

                autoValidationContainer.setVisibility(View.VISIBLE);

                mPinEntryView.requestFocus();

                // Simulate a quick tap on the pin entry view shortly after it is shown
                mPinEntryView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This runs 100 ms later, when the views may already be unbound, hence the
                        // null check.
                        if ( mPinEntryView!= null ) {
                            // A down and an up event at (0,0) with the same timestamp form one tap
                            // on the pin view.
                            mPinEntryView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                            mPinEntryView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                        }
                    }
                }, 100);

            }
                break;

            case VALIDATED:
                LocalyticsUtils.tagFirstTimeEvent(getActivity(), "Intro_Tour_Validation_Completed");
                finishedContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Clears the pin so it can be retyped and shows the label that startValidationRequest hides
     * again; the null checks allow calls after unbind.
     */
    public void invalidConfirmationCode() {
        if ( mPinEntryView != null ) {
            mPinEntryView.clearText();
        }
        if ( invalidCodeLabel != null ) {
            invalidCodeLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the activity doesn't implement both interfaces.
        mValidationCallbacks = (ValidationCallbacks)activity;
        mIntroTourCallbacks = (IntroTourCallbacks)activity;
    }


    @Override
    public void onStart() {
        super.onStart();


        // Sticky registration delivers the latest sticky events straight away, so a mode posted as
        // sticky while stopped is applied on start.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop so no events arrive while the fragment is stopping.
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    private void startMainActivity() {

        MobileAppTracker.getInstance().measureEvent("registration");

        Intent i = new Intent(getActivity(), MainActivity.class);
        i.putExtra("com.elberen.walle.IS_NEW_INSTALL", true);
        startActivity(i);

        getActivity().finish();
    }

    public ValidationCallbacks getValidationCallbacks() {
        return mValidationCallbacks;
    }

    public void setValidationCallbacks(ValidationCallbacks validationCallbacks) {
        // Replaces the callbacks set in onAttach; a later onAttach overwrites this value again.
        this.mValidationCallbacks = validationCallbacks;
    }

    public void hideSoftKeyboard(Context context){
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService( Activity.INPUT_METHOD_SERVICE);
        // getView() must be non-null, so this only works after onCreateView.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onSelectCountry(String name, String code) {

        Log.d(TAG, "Selected Country: " + name + "\t" + code);

        PhoneNumberUtil util = PhoneNumberUtil.getInstance();

        // The region code "GB" maps to 44, so the field shows "+44".
        countryCodeTextView.setText("+" + util.getCountryCodeForRegion(code));

        countryView.setCountry(code);

        // The region-aware watcher constructor exists only from API 21; earlier versions keep the
        // default watcher.
        if ( Build.VERSION.SDK_INT >= 21 ) {
            phoneNumberEditText.removeTextChangedListener(formattingTextWatcher);
            formattingTextWatcher = new PhoneNumberFormattingTextWatcher(code);
            phoneNumberEditText.addTextChangedListener(formattingTextWatcher);
        }

        Fragment countryPickerFragment = getChildFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        if ( countryPickerFragment != null ) {
            // When called from onActivityCreated without a picker, the lookup finds nothing and no
            // transaction runs; commitAllowingStateLoss avoids an exception if state was already
            // saved.
            getChildFragmentManager().beginTransaction().remove(countryPickerFragment).commitAllowingStateLoss();
        }
    }


    /*
     * TextWatcher Implementation
     */

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        Log.d(TAG, "afterTextChanged: " + s.toString());
        // Fires each time the length reaches exactly four, so deleting a digit and retyping it
        // submits the code again.
        if ( s.length() == 4 ) {
            LocalyticsUtils.setHasManuallyEnteredNumber(getActivity());
            startValidationRequest(s.toString());
        }
    }

}
