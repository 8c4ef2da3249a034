/*
 * Runs the app's intro tour and phone validation, or skips straight to MainActivity once
 * preferences show the user has been validated and has passed the tour. A phone number, typed in
 * or read from the device, starts a user create request through the DataDroid request manager.
 * onRequestFinished chains follow-up requests from it: create leads to confirm-create, and contact
 * create leads to contact read. A validation code, from the fragment or from a
 * ValidationCodeEvent, runs an Rx chain that marks the user validated and then fetches messages,
 * friend requests and stickers. nextStep reads preferences to choose the next fragment.
 * requestList survives recreation so that running requests can be reattached, and
 * compositeSubscription holds the Rx work until onStop.
 */
package com.elberen.walle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.google.i18n.phonenumbers.Phonenumber;
import com.localytics.android.Localytics;
import com.elberen.walle.analytics.LocalyticsUtils;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.data.requestmanager.WalleRequestFactory;
import com.elberen.walle.data.requestmanager.WalleRequestManager;
import com.elberen.walle.dialogs.GenericDialogFragment;
import com.elberen.walle.dialogs.NetworkErrorDialogFragment;
import com.elberen.walle.dialogs.NoConnectionDialogFragment;
import com.elberen.walle.events.validation.ValidationCodeEvent;
import com.elberen.walle.events.validation.ValidationModeEvent;
import com.elberen.walle.receivers.UpgradeReceiver;
import com.elberen.walle.singletons.TrumpitRequestManager;
import com.elberen.walle.utils.AddressBookUtils;
import com.elberen.walle.utils.MediaUtils;
import com.elberen.walle.utils.NetworkUtils;
import com.elberen.walle.utils.PhoneUtils;
import com.elberen.walle.utils.PreferenceUtils;

import de.greenrobot.event.EventBus;

import hugo.weaving.DebugLog;

import java.util.ArrayList;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements RequestListener so the request manager reports each executed request back through
 * onRequestFinished and the three error callbacks.
 */
@SuppressWarnings("FieldCanBeLocal")
public class IntroTourActivity extends BaseActivity implements RequestManager.RequestListener,
        IntroTourValidationFragment.ValidationCallbacks,
        IntroTourCallbacks {

    private static final String TAG = IntroTourActivity.class.getSimpleName();
    /**
     * Bundle key under which requestList is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    public static final String SAVED_STATE_REQUEST_LIST = "requestList";

    /**
     * Every request this activity executes is appended here and nothing here removes entries. It
     * is parcelled on save so a recreated activity can find the ones still running.
     */
    private ArrayList<Request> requestList;
    private WalleRequestManager requestManager;

    /**
     * Holds the Rx subscriptions made by startValidationRequest. onStop unsubscribes and nulls it,
     * and onStart builds a fresh one.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    @DebugLog
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_tour);
        ButterKnife.bind(this);

        LocalyticsUtils.tagFirstTimeEvent(this, "Debug_IntroTourActivity");

        UpgradeReceiver.saveCurrentVersionCode(this);

        requestManager = WalleRequestManager.from(this);

        // A recreated activity restores its request list, and hears of those still running. A
        // fresh launch starts empty.
        if (savedInstanceState != null) {
            requestList = savedInstanceState.getParcelableArrayList(SAVED_STATE_REQUEST_LIST);
            // Only requests still in progress get this new activity as listener; finished ones
            // stay in the list but are ignored.
            for (Request request : requestList) {
                if (requestManager.isRequestInProgress(request)) {
                    requestManager.addRequestListener(this, request);
                }
            }
        } else {
            requestList = new ArrayList<Request>();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both flags are needed. The validation chain writes "validated" and the last branch of
        // nextStep writes "passedIntroTour", so a user who validated but left mid-tour sees the
        // tour again.
        if (prefs.getBoolean("validated", false) && prefs.getBoolean("passedIntroTour", false)) {
            Localytics.tagEvent("App_Launched");
            // startMainActivity finishes this activity, so no fragment is loaded on this path.
            startMainActivity(false);
        } else {
            // This may already start a user create request before the first fragment is shown.
            attemptAutoValidation();
            IntroTourImageFragment firstFragment = IntroTourImageFragment.newInstance(null);
            loadFragment(firstFragment);
        }

        MediaUtils.prefetchWelcomeUrl(this);

        if (compositeSubscription.isUnsubscribed() == false) {
            compositeSubscription = new CompositeSubscription();
        }
    }

    @DebugLog
    private void loadFragment(Fragment f) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // replace keeps a single fragment in the container, which getCurrentFragment reads back.
        // With no back stack entry, Back does not return to the previous step.
        ft.replace(R.id.container, f);
        ft.commit();
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * See if the user already has a phone number, if so, don't make them re-enter it
     */
    @DebugLog
    private void attemptAutoValidation() {

        boolean autoValidated = false;

        // Only tried when no phone number is stored yet (length 0). A device-reported number is
        // turned into E.164 and sent through the same path as a typed one.
        if (OperationUtils.getPhoneNumber(this).length() == 0) {
            Phonenumber.PhoneNumber phoneNumber = PhoneUtils.getReportedPhoneNumber(this);

            if (phoneNumber != null) {
                // This marks only that a number was found; onPhoneNumberEntered may still show the
                // no-connection dialog instead of sending a request.
                autoValidated = true;

                final String e164FormatPhoneNumber = PhoneUtils.getE164FormattedNumber(phoneNumber);
                onPhoneNumberEntered(e164FormatPhoneNumber);
            }
        }

        if (autoValidated) {
            LocalyticsUtils.setHasAutomaticallyPickedNumber(this);
            LocalyticsUtils.tagFirstTimeEvent(this, "Debug_AutoPhoneNumber");
        } else {
            LocalyticsUtils.tagFirstTimeEvent(this, "Debug_FailedAutoPhoneNumber");
        }

    }

    @DebugLog
    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Request types chain here: a finished 30 starts a confirm-create request (35), and a
        // finished 40 starts a contact read (41). Other types are ignored.
        switch (request.getRequestType()) {
            case 30: // user create
                Request confirmCreate = WalleRequestFactory.userConfirmCreate();

                // Added to requestList so the follow-up is saved and reattached across recreation
                // like the first request.
                requestList.add(confirmCreate);
                requestManager.execute(confirmCreate, this);

                break;
            case 35: // user confirm create
                Log.d(TAG, "Confirm Code Sent");

                // A missing "status" key defaults to false and so takes the rate-limit branch.
                boolean success = resultData.getBoolean("status", false);

                if (success) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("validationCodeSent", true);
                    editor.apply();

                    // Posted sticky so a subscriber that registers later, such as a validation
                    // fragment created afterwards, still receives the pending mode.
                    EventBus.getDefault().postSticky(
                            new ValidationModeEvent(ValidationModeEvent.ValidationMode.PENDING_VALIDATION));
                } else {
                    // We were rate limited
                    Toast.makeText(this, R.string.intro_tour_rate_limit, Toast.LENGTH_SHORT).show();
                }

                break;

            case 40: // user contact create

                // If the activity is finishing, no contact read is started and the upload time is
                // not recorded.
                if (isFinishing()) {
                    return;
                }

                Request request2 = WalleRequestFactory.userContactRead();

                requestList.add(request2);
                requestManager.execute(request2, this);

                if (getApplicationContext() != null) {
                    AddressBookUtils.setLastUploadContactsTime(getApplicationContext());
                }

                break;
            case 41: // user contact read
                if (getApplicationContext() != null) {
                    AddressBookUtils.setLastContactsFetchedTime(getApplicationContext());
                    Log.v(TAG, "REQUEST_TYPE_USER_CONTACT_READ");
                }

                break;
        }
    }

    @DebugLog
    @Override
    public void nextStep() {
        // Checks run in a fixed order: not validated gives the validation screen, then a missing
        // username gives the username screen, then an unseen invite screen gives the contact
        // picker. Example: validated, username set and invite screen seen while the image fragment
        // is showing still loads the contact picker. Otherwise the tour either shows the
        // must-invite dialog or ends, depending on PreferenceUtils.isFirstTime.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean validated = prefs.getBoolean("validated", false);
        boolean seenInviteScreen = prefs.getBoolean("hasShownInviteScreen", false);
        boolean hasUserName = prefs.getString("userUsername", null) != null;
        PreferenceUtils.getCount(this, "numberOfInvites");

        Fragment currentFragment = getCurrentFragment();

        if (!validated) {
            loadFragment(IntroTourValidationFragment.newInstance(null));
        } else if (!hasUserName) {
            loadFragment(IntroTourUsernameFragment.newInstance());
        } else if (!seenInviteScreen) {
            loadFragment(ContactPickerInviteFragment.newInstance());
        } else if (currentFragment != null && currentFragment instanceof IntroTourImageFragment) {
            loadFragment(ContactPickerInviteFragment.newInstance());
        } else if (PreferenceUtils.isFirstTime(this, "hasSeenInviteDialog")) {
            GenericDialogFragment df = GenericDialogFragment.newInstance(
                    getString(R.string.dialog_must_invite_title),
                    getString(R.string.dialog_must_invite_body),
                    getString(android.R.string.ok),
                    null);

            df.show(getSupportFragmentManager(), "dialog");
        } else {
            // Written before leaving so that the next launch takes the skip path in onCreate.
            prefs.edit().putBoolean("passedIntroTour", true).apply();
            startMainActivity(true);
        }
    }

    @DebugLog
    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        try {
            // A 401 marks the code invalid only while the validation fragment is current; a 401 on
            // any other screen shows nothing. Every other status shows the network error dialog.
            if (statusCode == 401) {
                if (getCurrentFragment() instanceof IntroTourValidationFragment) {
                    ((IntroTourValidationFragment) getCurrentFragment()).invalidConfirmationCode();
                }
            } else {
                NetworkErrorDialogFragment networkErrorDialogFragment = NetworkErrorDialogFragment.newInstance(null);
                networkErrorDialogFragment.show(getSupportFragmentManager(), "dialog");
            }
        } catch (IllegalStateException e) {
            // The dialog can't be shown in the current state; skip it
            return;
        }
    }

    @DebugLog
    @Override
    public void onRequestDataError(Request request) {

    }

    @DebugLog
    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {

    }

    @DebugLog
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Request is Parcelable, which lets the whole list go into the bundle for onCreate to
        // restore.
        outState.putParcelableArrayList(SAVED_STATE_REQUEST_LIST, requestList);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (compositeSubscription == null) {
            compositeSubscription = new CompositeSubscription();
        }
    }

    @Override
    protected void onStop() {
        // Unsubscribe here instead of onPause/onResume so we definitely get unsubscribed
        if (compositeSubscription != null && compositeSubscription.isUnsubscribed() == false) {
            compositeSubscription.unsubscribe();
            compositeSubscription = null;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The activity that replaces this one takes over the requests still running.
        if (isChangingConfigurations()) {
            requestManager.removeRequestListener(this);
        }
        super.onDestroy();
    }

    @DebugLog
    private void startMainActivity(boolean newInstall) {
        Intent i = new Intent(this, MainActivity.class);

        // Only the end of the tour in nextStep passes true; the returning-user launch in onCreate
        // passes false.
        if (newInstall) {
            i.putExtra("com.elberen.walle.IS_NEW_INSTALL", true);
        }

        startActivity(i);
        // Finishing removes the intro from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    @DebugLog
    @Override
    public void onPhoneNumberEntered(String phoneNumber) {

        // Without a connection, nothing is saved and no request is sent; only the dialog appears.
        if (NetworkUtils.hasNetworkConnection(this)) {
            // Normalises to E.164 even when the auto-validation path has already formatted the
            // number.
            final String e164FormatPhoneNumber = PhoneUtils.getE164FormattedNumber(this, phoneNumber);

            // Save phone number to preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("phoneNumber", e164FormatPhoneNumber);
            editor.apply();

            LocalyticsUtils.tagFirstTimeEvent(this, "Debug_TriggerUserCreateRequest");

            // Make request
            Request request = WalleRequestFactory.userCreateRequest(e164FormatPhoneNumber);
            // Tracked in requestList so that onRequestFinished's follow-up and recreation handling
            // cover it.
            requestList.add(request);
            requestManager.execute(request, this);
        } else {
            NoConnectionDialogFragment dialog = NoConnectionDialogFragment.newInstance();
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    public void onValidationCodeEntered(String validationCode) {
        startValidationRequest(validationCode);
    }

    /**
     * EventBus delivers this by method name. A code arriving this way goes through the same
     * request as one typed into the validation fragment.
     */
    public void onEvent(ValidationCodeEvent event) {
        Log.d(TAG, "Received validation code: " + event.getValidationCode());
        startValidationRequest(event.getValidationCode());
    }

    @DebugLog
    private void startValidationRequest(String validationCode) {
        final TrumpitRequestManager tr = TrumpitRequestManager.getInstance(IntroTourActivity.this);
        // Each flatMap step runs only after the previous call emits, and its emitted value is
        // ignored. observeOn moves only the final success and error callbacks to the main thread;
        // the flatMap bodies run on whatever thread the upstream emits on.
        Subscription subscription = tr.userConfirmCodePost(validationCode)
                .flatMap(new Func1<Object, Observable<?>>() {
                    @Override
                    public Observable<?> call(Object o) {
                        // The event is tagged twice: once plain, and once with the flags that
                        // LocalyticsUtils.addEventFlags adds when a context is available.
                        Localytics.tagEvent("Intro_Tour_Confirmed");
                        Context context = getApplicationContext();
                        if (context != null) {
                            Localytics.tagEvent(LocalyticsUtils.addEventFlags(context, "Intro_Tour_Confirmed"));
                        }

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IntroTourActivity.this);
                        SharedPreferences.Editor edit = prefs.edit();
                        // This flag is what nextStep and onCreate test to get past the validation
                        // step.
                        edit.putBoolean("validated", true);
                        edit.apply();

                        // Notify listeners that the phone number has been validated
                        EventBus.getDefault().postSticky(
                                new ValidationModeEvent(ValidationModeEvent.ValidationMode.VALIDATED));

                        // Download any pending messages
                        Request request2 = WalleRequestFactory.messageListOperation();
                        // Added to requestList so the message download is reattached if the
                        // activity is recreated while it runs.
                        requestList.add(request2);
                        requestManager.execute(request2, IntroTourActivity.this);

                        ((WalleApplication) getApplicationContext()).refreshContacts();

                        // Friend requests are fetched only after confirmation succeeds, and
                        // sticker sync only after they return.
                        return tr.userFriendRequestGet();
                    }
                }).flatMap(new Func1<Object, Observable<?>>() {
                    @Override
                    public Observable<?> call(Object o) {
                        return tr.syncStickers(true, false);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                               @Override
                               public void call(Object o) {
                                   Log.d(TAG, "Stickers downloaded");
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Only HttpException is handled. Any other error ends the chain
                                // with no message to the user.
                                if (throwable instanceof HttpException) {
                                    HttpException httpException = (HttpException) throwable;
                                    // Unlike onRequestConnectionError, a 401 here with any other
                                    // fragment showing falls through to the network error dialog.
                                    if (httpException.code() == 401 && getCurrentFragment() instanceof IntroTourValidationFragment) {
                                        ((IntroTourValidationFragment) getCurrentFragment()).invalidConfirmationCode();
                                    } else {
                                        NetworkErrorDialogFragment networkErrorDialogFragment = NetworkErrorDialogFragment.newInstance(null);
                                        networkErrorDialogFragment.show(getSupportFragmentManager(), "dialog");
                                    }
                                }
                            }
                        });

        // Registered so that onStop unsubscribes the chain when the activity stops.
        compositeSubscription.add(subscription);
    }

}
