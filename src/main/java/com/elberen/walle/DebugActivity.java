/*
 * Runs a debug screen whose buttons each trigger one test action. These actions wipe message,
 * conversation and sticker data, send user, contact, message and friend-request calls, schedule a
 * repeating gallery broadcast, log query results and edit default preferences. Requests sent
 * through requestManager are kept in requestList, which survives recreation through the saved
 * instance state. Rx subscriptions collect in compositeSubscription, which onStop cancels and
 * onStart or onResume replaces. A Wearable API client connects on create and start; onConnected
 * adds the data, message and node listeners, and onStop removes them and disconnects.
 */
package com.elberen.walle;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elberen.walle.adapters.binders.ConversationsViewBinder;
import com.elberen.walle.data.model.Conversation;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.data.model.Sticker;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.data.provider.tables.DbStickers;
import com.elberen.walle.data.requestmanager.WalleRequestFactory;
import com.elberen.walle.data.requestmanager.WalleRequestManager;
import com.elberen.walle.dialogs.NetworkErrorDialogFragment;
import com.elberen.walle.events.WalleContactsEvent;
import com.elberen.walle.gcm.GcmRegistrationIntentService;
import com.elberen.walle.receivers.GalleryAlarmReceiver;
import com.elberen.walle.services.LookupWalleContactsService;
import com.elberen.walle.singletons.TrumpitRequestManager;
import com.elberen.walle.utils.ConversationUtils;
import com.elberen.walle.utils.DateUtils;
import com.elberen.walle.utils.MessageUtils;
import com.elberen.walle.utils.PhoneUtils;

import hugo.weaving.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;

import org.joda.time.DateTime;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Registers itself as the listener for request results, cursor loaders, Google API connection
 * changes and Wearable data, message and node events, so all those callbacks arrive on this
 * activity.
 */
public class DebugActivity extends BaseActivity
        implements RequestManager.RequestListener, LoaderManager.LoaderCallbacks<Cursor>,
        GoogleApiClient.ConnectionCallbacks, DataApi.DataListener,
        MessageApi.MessageListener, NodeApi.NodeListener, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Log tag for every Log call in this class, taken from the class's simple name.
     */
    public static final String TAG = DebugActivity.class.getSimpleName();

    public static final long DEBUG_DEFAULT_MESSAGE_ID = -123;
    /**
     * Bundle key shared by onSaveInstanceState and onCreate; both must use it for requestList to
     * be restored.
     */
    public static final String SAVED_STATE_REQUEST_LIST = "requestList";
    public static final String TEST_URL0_ROME = "https://41.media.tumblr.com/28dbcf598a15200640db490e2a180e5f/tumblr_mz0neqdjUc1sxix2xo1_500.jpg";
    public static final String TEST_URL2_BEACH = "https://lh3.ggpht.com/cq39BYsgkyAL6JT5HXJy45yhW7hrk4xGsOOBIQHUqkIj4Mlt11ogyfC7rB8rKDurQEVb=h900";
    public static final String TEST_URL3_FALL_COLORS = "https://lh6.ggpht.com/3QTLz5Gn1m6GGT6r4keReLSaFpOQUJ0WDhZbf6Y4_3XlW7xea754uY43Oy-EUNp3nsDz=h900";
    public static final String TEST_URL4_EIFFEL_TOWER = "http://www.lovethispic.com/uploaded_images/24512-Eiffel-Tower-Balloons.jpg";
    public static final int REQUEST_FRIEND_PICKER = 0;

    /**
     * Request code that launchAviary passes to startActivityForResult; the picker's result comes
     * back to onActivityResult with this code.
     */
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_AVIARY_EDITOR = 3;

    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    /**
     * Free text input read by userConfirmCodeBtn, onClickAddByUsername and
     * onClickDeleteFriendRequests; the latter two trim it first.
     */
    @BindView(R.id.utilityField)
    public EditText utilityField;

    /**
     * Set to null by onStop and recreated by onStart or onResume. An unsubscribed composite would
     * cancel anything added to it at once, so a new one is made rather than reusing the old one.
     */
    CompositeSubscription compositeSubscription = new CompositeSubscription();

    private WalleRequestManager requestManager;
    /**
     * Every request handed to requestManager.execute is appended here; the list is written to the
     * instance state and read back in onCreate.
     */
    private ArrayList<Request> requestList;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Reset to false in onConnected; onStop removes the listeners and disconnects only while it is
     * false.
     */
    private boolean mResolvingError = false;
    /**
     * The current sticker sync: getStickers reuses it while it is active, and deleteStickers
     * refuses to run until it has finished.
     */
    private Subscription subscriptionSticker;

    @OnClick(R.id.deleteMessagesBtn)
    public void deleteMessages(View button) {
        // Removes all rows from the message, conversation-member and conversation tables, since no
        // selection is given; only the message count is shown in a toast, the other two are only
        // logged.
        ContentResolver cr = this.getContentResolver();
        if (cr != null) {
            int rowsDeleted = cr.delete(WalleContent.Dbmessages.CONTENT_URI, null, null);
            Log.d(TAG, "Messages deleted from DB: " + rowsDeleted);
            Toast.makeText(this, "Messages deleted from DB: " + rowsDeleted, Toast.LENGTH_SHORT).show();

            rowsDeleted = cr.delete(WalleContent.DbConversationMembers.CONTENT_URI, null, null);
            Log.d(TAG, "Members deleted from DB: " + rowsDeleted);

            rowsDeleted = cr.delete(WalleContent.Dbconversation.CONTENT_URI, null, null);
            Log.d(TAG, "Conversations deleted from DB: " + rowsDeleted);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the screen rotate with the device sensor, overriding any orientation set elsewhere
        // for this activity.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setContentView(R.layout.activity_debug);
        // Must follow setContentView so the ids it looks up exist in the view tree.
        ButterKnife.bind(this);

        requestManager = WalleRequestManager.from(this);

        // On recreation the earlier request list is restored from the bundle written by
        // onSaveInstanceState; a fresh launch starts with an empty list.
        if (savedInstanceState != null) {
            requestList = savedInstanceState.getParcelableArrayList(SAVED_STATE_REQUEST_LIST);
        } else {
            requestList = new ArrayList<Request>();
        }

        // Create API client
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connecting is asynchronous; the Wearable listeners are added only once onConnected runs.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop unsubscribes and nulls the composite, so a restarted activity needs a new one
        // before any click adds to it.
        if (compositeSubscription == null) {
            compositeSubscription = new CompositeSubscription();
        }
        // onStop disconnects the client; reconnect so onConnected re-adds the listeners.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        if (!mResolvingError) {
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
            Wearable.MessageApi.removeListener(mGoogleApiClient, this);
            Wearable.NodeApi.removeListener(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }

        // Cancels every pending Rx call started from this screen, including a running sticker
        // sync, so no callback reaches the activity after it stops.
        if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
            compositeSubscription.unsubscribe();
            compositeSubscription = null;
        }
        super.onStop();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @OnClick(R.id.scanGalleryAlarmBtn)
    public void scanGalleryAlarmBtn(Button button) {
        Context context = getApplicationContext();
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, GalleryAlarmReceiver.class);
        // Request code 0 and no flags: repeated clicks produce an equal PendingIntent, so
        // AlarmManager replaces the earlier alarm instead of adding another.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // A wall-clock alarm that does not wake the device, first due now and then roughly every
        // 15000 ms; it is inexact, so the system may shift each delivery.
        alarmMgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), 15000L, alarmIntent);
        // getNextAlarmClock needs API 21, hence the TargetApi annotation; it reports alarms set
        // through setAlarmClock, and a null result skips the log.
        AlarmManager.AlarmClockInfo clockInfo = alarmMgr.getNextAlarmClock();
        if (clockInfo != null) {
            Log.d(TAG, "triggerTime: " + clockInfo.getTriggerTime());
        }
    }

    @OnClick(R.id.postUserBtn)
    public void postUserBtn(Button button) {
        Phonenumber.PhoneNumber userPhoneNumber = PhoneUtils.getReportedPhoneNumber(button.getContext());
        // Null when the device reports no number; nothing is sent then.
        if (userPhoneNumber == null) {
            return;
        }
        // The reported number is sent in E.164 form, such as +12025550101. The request is recorded
        // in requestList before it runs with this activity as listener.
        String userPhoneNumberE164 = PhoneUtils.getE164FormattedNumber(userPhoneNumber);
        Request req = WalleRequestFactory.userCreateRequest(userPhoneNumberE164);
        requestList.add(req);
        requestManager.execute(req, this);
    }

    @OnClick(R.id.userConfirmBtn)
    public void userConfirmBtn(Button button) {
        // Takes no input from the screen; the factory builds the confirmation request on its own.
        Request req = WalleRequestFactory.userConfirmCreate();
        requestList.add(req);
        requestManager.execute(req, this);
    }

    @OnClick(R.id.userConfirmCodeBtn)
    public void userConfirmCodeBtn(Button button) {
        TrumpitRequestManager manager = TrumpitRequestManager.getInstance(this);
        // Posts the code typed into utilityField as is, without trimming. The call runs on the IO
        // scheduler and results arrive on the main thread, where the dialog can be shown.
        Subscription sub = manager.userConfirmCodePost(utilityField.getText().toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((response) -> {
                    Log.d(TAG, response.authToken);
                }, (throwable -> {
                    // Only HTTP error responses open the network error dialog; any other failure
                    // is dropped without notice.
                    if (throwable instanceof HttpException) {
                        NetworkErrorDialogFragment.newInstance(null)
                                .show(getSupportFragmentManager(), "dialog");
                    }
                }));
        // Registered so that onStop cancels the call if the screen stops first.
        compositeSubscription.add(sub);
    }

    @OnClick(R.id.postConversationBtn)
    public void postConversationBtn(Button button) {
    }

    @OnClick(R.id.requestSyncBtn)
    public void requestSync(Button button) {
    }

    @DebugLog
    private void sendStartActivityMessage(String node) {
        // Sends the bytes of the text test on a fixed path to one node; the send result arrives
        // later in the callback and is only logged.
        Wearable.MessageApi.sendMessage(
                mGoogleApiClient, node, "/trumpit", "test".getBytes()).setResultCallback(
                new ResultCallback<MessageApi.SendMessageResult>() {
                    @Override
                    public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                        Log.d(TAG, "Send message result: " + sendMessageResult.toString());
                    }
                }
        );
    }

    @Override
    @DebugLog
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logs; mResolvingError is left as it is.
        Log.d(TAG, "OnConnectionFailed");
    }

    @Override
    @DebugLog
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");

        // If you want to receive data events & messages
        mResolvingError = false;
        // Listeners are added on every connection because onStop removes them before
        // disconnecting.
        Wearable.DataApi.addListener(mGoogleApiClient, this);
        Wearable.MessageApi.addListener(mGoogleApiClient, this);
        Wearable.NodeApi.addListener(mGoogleApiClient, this);
    }

    @Override
    @DebugLog
    public void onConnectionSuspended(int i) {

    }

    @Override
    @DebugLog
    public void onDataChanged(DataEventBuffer dataEventBuffer) {

    }

    @Override
    @DebugLog
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d(TAG, "onMessageReceived: " + messageEvent);
    }

    @Override
    @DebugLog
    public void onPeerConnected(Node node) {

    }

    @Override
    @DebugLog
    public void onPeerDisconnected(Node node) {

    }

    @DebugLog
    private Collection<String> getNodes() {
        HashSet<String> results = new HashSet<String>();
        NodeApi.GetConnectedNodesResult nodes =
                Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
        for (Node node : nodes.getNodes()) {
            Log.d(TAG, node.getId() + " " + node.getDisplayName() + " " + node.isNearby());
            results.add(node.getId());
        }
        return results;
    }

    /**
     * Runs the blocking node query on a background thread, then sends the test message to each
     * connected node in turn.
     */
    private class StartWearableActivityTask extends AsyncTask<Void, Void, Void> {

        @Override
        @DebugLog
        protected Void doInBackground(Void... args) {
            Log.d(TAG, "StartWearableActivity");
            Collection<String> nodes = getNodes();
            for (String node : nodes) {
                sendStartActivityMessage(node);
            }
            return null;
        }
    }

    @OnClick(R.id.queryWalleFriends)
    public void queryWalleFriends(Button button) {
        // Hands the contact lookup to a service; no result comes back to this method.
        LookupWalleContactsService.startLookupContacts(this);
    }

    /**
     * Logs a contact lookup event; a null event is reported as no cached sticky event.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onEvent(WalleContactsEvent event) {
        if (event != null) {
            Log.d(TAG, event.toString());
        } else {
            Log.d(TAG, "No sticky event cached");
        }
    }

    @OnClick(R.id.lockscreenSettingsBtn)
    public void launchLockscreenSettings(Button button) {
        // Opens the system screen for choosing a new screen lock password.
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        startActivity(intent);
    }

    @OnClick(R.id.queryConversationsBtn)
    public void queryCovnersations(Button button) {
        Context context = button.getContext();
        ContentResolver cr = context.getContentResolver();
        // Queries every conversation through the URI that includes messages, then dumps the whole
        // cursor to the log before closing it.
        Cursor c = cr.query(WalleContent.Dbconversation.CONTENT_URI_WITH_MESSAGES, null, null, null, null);
        Log.d(TAG, DatabaseUtils.dumpCursorToString(c));
        c.close();
    }

    @OnClick(R.id.getMessagesBtn)
    public void getMessagesBtn(Button button) {
        Request req = WalleRequestFactory.messageListOperation();
        requestList.add(req);
        requestManager.execute(req, this);
    }

    @OnClick(R.id.dbQueueTestBtn)
    public void getDbQueue() {
        // Logs the media URI, sender and text of each unread message, or a single line when there
        // are none.
        List<Message> messages = MessageUtils.getUnreadMessagesByIds(this);
        if (messages.size() < 1) {
            Log.v(TAG, "no unread messages");
        } else {
            for (Message m : messages) {
                Log.v(TAG, "<------- Unread Message ------->");
                Log.v(TAG, "Message Image: " + m.getMediaUri());
                Log.v(TAG, "Message fromUser: " + m.getFromUser());
                Log.v(TAG, "Message text" + m.getText());
            }
        }
    }

    @OnClick(R.id.coachTestBtn)
    public void getCoachmarkTest() {
        // Pairs a comma-separated number list that ends in a trailing comma with a plain title,
        // and logs whether the conversation title pattern accepts each one.
        String test0 = "+12025550101,+12025550102,+12025550103,+12025550104,";
        String test1 = "Optimistic Noodle Squad";

        boolean test0b = matchesPhoneNumberList(test0);
        boolean test1b = matchesPhoneNumberList(test1);

        Log.v(TAG, "matcher: 0: " + test0b);
        Log.v(TAG, "matcher: 1: " + test1b);

    }

    public boolean matchesPhoneNumberList(String title) {
        // matches() requires the whole title to fit the pattern; a title that merely contains a
        // number list returns false.
        Matcher matcher = ConversationsViewBinder.phoneNumberList.matcher(title);
        return matcher.matches();
    }

    @OnClick(R.id.uploadContactsBtn)
    public void uploadContactsBtn(Button button) {
        // Contact create and read follow the same path as the other factory requests: each is
        // recorded in requestList, then executed with this activity as listener.
        Request req = WalleRequestFactory.userContactCreate();
        requestList.add(req);
        requestManager.execute(req, this);
    }

    @OnClick(R.id.getContactsBtn)
    public void getContactsBtn(Button button) {
        Request req = WalleRequestFactory.userContactRead();
        requestList.add(req);
        requestManager.execute(req, this);
    }

    @OnClick(R.id.conversationQueueTestBtn)
    public void startConversationQueueTest(Button button) {
    }

    /**
     * Builds an unsaved Message with a Conversation attached. The conversation id is stored both
     * as text on the Conversation and as a long on the Message.
     */
    public static Message generateMessage(Context context, long id, long conversationId, String fromNumber,
                                          String text, String imageUrl, String imageLocalUri, int imageHeight, int imageWidth,
                                          int isRead, String createdAt, String modifiedAt, int members) {
        Conversation conversation = new Conversation();
        conversation.setId(String.valueOf(conversationId));
        List<String> memberNumbers = new ArrayList<>();
        memberNumbers.add(OperationUtils.getPhoneNumber(context));
        memberNumbers.add(fromNumber);
        // More than two members adds seven fixed numbers: members = 2 gives only the device user
        // and fromNumber, while any value above 2, such as 3, gives nine entries.
        if (members > 2) {
            memberNumbers.add(PhoneUtils.getE164FormattedNumber(context, "+12025550104"));
            memberNumbers.add(PhoneUtils.getE164FormattedNumber(context, "+12025550105"));
            memberNumbers.add(PhoneUtils.getE164FormattedNumber(context, "+18888888888"));
            memberNumbers.add(PhoneUtils.getE164FormattedNumber(context, "+19999999999"));
            memberNumbers.add(PhoneUtils.getE164FormattedNumber(context, "+15555555555"));
            memberNumbers.add(PhoneUtils.getE164FormattedNumber(context, "+13333333333"));
            memberNumbers.add(PhoneUtils.getE164FormattedNumber(context, "+11234567890"));
        }
        conversation.setMembers(memberNumbers);
        List<String> likes = new ArrayList<>();
        likes.add(PhoneUtils.getE164FormattedNumber(context, "+12025550106"));
        likes.add(PhoneUtils.getE164FormattedNumber(context, "+12025550107"));
        likes.add(PhoneUtils.getE164FormattedNumber(context, "+12025550108"));
        likes.add(PhoneUtils.getE164FormattedNumber(context, "+12025550109"));
        likes.add(PhoneUtils.getE164FormattedNumber(context, "+12025550110"));
        Message m = new Message();
        m.setId(id);
        m.setConversation(conversation);
        m.setConversationId(conversationId);
        m.setFromUser(fromNumber);
        m.setText(text);
        m.setMediaUri(imageUrl);
        m.setLocalUri(imageLocalUri);
        // Any nonzero isRead marks the message as read: 1 gives true, 0 gives false.
        m.setRead(isRead != 0);
        m.setCreatedAt(createdAt);
        m.setModifiedAt(modifiedAt);
        return m;
    }

    @OnClick(R.id.launchAviaryBtn)
    public void launchAviary(Button button) {
        // Asks for any openable image; the chosen item comes back to onActivityResult under
        // REQUEST_GALLERY.
        final Intent i = new Intent();
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        startActivityForResult(i, REQUEST_GALLERY);
    }

    @OnClick(R.id.messageLikeBtn)
    public void likeMessage(Button button) {

    }

    @OnClick(R.id.mmsConvTestBtn)
    public void launchMmsConversationTestBtn() {
        ConversationUtils.test_generateNewMmsConversationId(this, 100);
    }

    @OnClick(R.id.refreshGcmToken)
    public void refreshGcmToken(Button button) {
        // Starts GcmRegistrationIntentService with an otherwise empty intent; the work runs in
        // that service, not here.
        Intent intent = new Intent(this, GcmRegistrationIntentService.class);
        startService(intent);
    }

    @OnClick(R.id.firstInstallDate)
    public void setFirstInstallDate() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // Stores an ISO-8601 timestamp from three days before now under firstInstallTime; apply
        // writes it to disk asynchronously.
        pref.edit().putString("firstInstallTime", DateUtils.toIso8601String(new DateTime().minusDays(3))).apply();
    }

    @OnClick(R.id.settingGetBtn)
    public void getStickers(View button) {
        getStickers(true);
    }

    /**
     * Starts a sticker sync only when none is running. canCreateNew is passed through and the
     * second argument is always true; each sticker is logged, and completion shows a toast.
     */
    public void getStickers(boolean canCreateNew) {
        TrumpitRequestManager.getInstance(this);
        if (subscriptionSticker == null || subscriptionSticker.isUnsubscribed()) {
            Log.d(TAG, "New subscriptionSticker");
            subscriptionSticker = TrumpitRequestManager.getInstance(this)
                    .syncStickers(canCreateNew, true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((sticker) -> {
                                Log.d(TAG, sticker.toString());
                            },
                            throwable -> {
                                Log.e(TAG, throwable.getLocalizedMessage(), throwable);
                            },
                            () -> {
                                Log.d(TAG, "Stickers downloaded");
                                Toast.makeText(DebugActivity.this, "Stickers downloaded", Toast.LENGTH_SHORT).show();
                            });
        }
        // A sync that has already finished is not added; an active one is registered so that
        // onStop cancels it.
        if (subscriptionSticker != null && !subscriptionSticker.isUnsubscribed()) {
            compositeSubscription.add(subscriptionSticker);
        }
    }

    @OnClick(R.id.deleteStickersBtn)
    public void deleteStickers(View button) {
        // Refused while a sync is active, since that sync may still be producing sticker files.
        if (subscriptionSticker != null && !subscriptionSticker.isUnsubscribed()) {
            Toast.makeText(this, "Stickers are downloading now!", Toast.LENGTH_SHORT).show();
        } else {
            // Active stickers of the four listed categories are scanned for files under
            // filesDir/stickers/<id>; any files left there are removed in onCompleted. Table rows
            // are deleted only in onCompleted, so an error leaves the database untouched.
            Sticker.getAllStickers(this, new String[]{"wearable", "seasonal", "general", "emojis"}, DbStickers.Columns.IS_ACTIVE.getName() + " =1")
                    .flatMapIterable((stickerList) -> stickerList)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((sticker) -> {
                                // Each sticker's file lives at filesDir/stickers/<id>; the exists
                                // check skips stickers that have no file.
                                File dir = new File(this.getFilesDir().getPath() + File.separator + "stickers");
                                File outputFile = new File(dir.getPath() + File.separator + sticker.getId());
                                if (outputFile.exists()) {
                                    Log.v(TAG, "Deleting: " + outputFile.getPath());
                                    outputFile.delete();
                                }
                            },
                            throwable -> {
                                Log.e(TAG, throwable.getLocalizedMessage(), throwable);
                            },
                            () -> {
                                // listFiles returns null when the stickers directory does not
                                // exist, which skips the loop.
                                File[] leftovers = new File(this.getFilesDir(), "stickers").listFiles();
                                if (leftovers != null) {
                                    for (File leftover : leftovers) {
                                        leftover.delete();
                                    }
                                }
                                ContentResolver cr = this.getContentResolver();
                                if (cr != null) {
                                    // The selection 1=1 matches every row, so all stickers are
                                    // removed, not just the active ones scanned above.
                                    int rowsDeleted = cr.delete(DbStickers.CONTENT_URI, "1=1", null);
                                    Log.d(TAG, "Stickers deleted from DB: " + rowsDeleted);
                                    Toast.makeText(this, "Stickers deleted from DB: " + rowsDeleted, Toast.LENGTH_SHORT).show();
                                }
                            });
        }
    }

    @OnClick(R.id.nullGcmToken)
    public void nullGcmToken(View button) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Removes only the gcmToken key; all other default preferences are kept.
        pref.edit().remove("gcmToken").apply();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written after super so onCreate can restore the list; putParcelableArrayList requires
        // Request to be Parcelable.
        savedInstanceState.putParcelableArrayList(SAVED_STATE_REQUEST_LIST, requestList);
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        request.getRequestType();
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {

    }

    @Override
    public void onRequestDataError(Request request) {

    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also covers a composite that has been unsubscribed, so clicks after resuming have a live
        // one to add to.
        if (compositeSubscription == null || compositeSubscription.isUnsubscribed()) {
            compositeSubscription = new CompositeSubscription();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Dumps every row of the finished cursor to the log.
        Log.d(TAG, DatabaseUtils.dumpCursorToString(data));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick(R.id.postUserContactUsername)
    public void onClickAddByUsername(Button button) {
        TrumpitRequestManager manager = TrumpitRequestManager.getInstance(button.getContext());
        // Posts the trimmed username from utilityField; success and failure are only logged.
        Subscription sub = manager.userContactUsernamePost(utilityField.getText().toString().trim())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((s) -> {
                    Log.d(TAG, "Test");
                }, (throwable) -> {
                    Log.d(TAG, "Error", throwable);
                });
        compositeSubscription.add(sub);
    }

    @OnClick(R.id.getUserFriendRequests)
    public void onClickGetFriendRequests(Button button) {
        TrumpitRequestManager manager = TrumpitRequestManager.getInstance(button.getContext());
        Subscription sub = manager.userFriendRequestGet()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((s) -> {
                    // Logs how many friend requests the call returned.
                    Log.d(TAG, "FriendRequests: " + s.size());
                }, (throwable) -> {
                    Log.d(TAG, "Error", throwable);
                });
        compositeSubscription.add(sub);

    }

    @OnClick(R.id.deleteUserFriendRequests)
    public void onClickDeleteFriendRequests(Button button) {
        TrumpitRequestManager manager = TrumpitRequestManager.getInstance(button.getContext());
        // The field must hold a decimal id. Empty or non-numeric text is logged and no request
        // starts.
        long requestId;
        try {
            requestId = Long.parseLong(utilityField.getText().toString().trim());
        } catch (NumberFormatException e) {
            Log.d(TAG, "Invalid friend request id", e);
            return;
        }
        // The parsed id is sent; onStop cancels the call if it is still pending.
        Subscription sub = manager.userFriendRequestDelete(requestId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((s) -> {
                    Log.d(TAG, "FriendRequest Deleted");
                }, (throwable) -> {
                    Log.d(TAG, "Error", throwable);
                });
        compositeSubscription.add(sub);


    }


    public void testFilter() {
    }
}
