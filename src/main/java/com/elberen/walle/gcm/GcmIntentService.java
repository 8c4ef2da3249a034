/*
 * Receives push messages and routes each one by the string in its "type" extra. Chat messages are
 * parsed, their media is prefetched, and they are written to the database together with their
 * conversation before being announced through an ordered broadcast limited to this app's package.
 * Conversation pushes update or announce a conversation and then request a fresh message list.
 * Friend pushes either refresh the contact list or store a friend request and announce it, and a
 * token push saves the new token in the default shared preferences. The private send methods build
 * the broadcast intents that these dispatch branches use.
 */
package com.elberen.walle.gcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.foxykeep.datadroid.requestmanager.Request;
import com.google.android.gms.gcm.GcmListenerService;
import com.squareup.picasso.Picasso;
import com.elberen.walle.analytics.LocalyticsUtils;
import com.elberen.walle.data.factory.ConversationFactory;
import com.elberen.walle.data.factory.FriendRequestFactory;
import com.elberen.walle.data.factory.MessageFactory;
import com.elberen.walle.data.model.Conversation;
import com.elberen.walle.data.model.FriendRequest;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.data.provider.tables.DbFriendRequests;
import com.elberen.walle.data.requestmanager.WalleRequestFactory;
import com.elberen.walle.data.requestmanager.WalleRequestManager;
import com.elberen.walle.utils.ConversationUtils;
import com.elberen.walle.utils.MessageUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Handles incoming GCM push messages and dispatches them by their "type".
 */
public class GcmIntentService extends GcmListenerService {

    private static final String TAG = GcmIntentService.class.getSimpleName();

    /**
     * Values of the "type" extra that onMessageReceived compares against; the chat branch matches
     * the literal prefix "message" rather than this constant.
     */
    public static final String MESSAGE = "message";
    public static final String CONVERSATION_ADDED_ME = "conv_added_me";
    public static final String CONVERSATION_UPDATED = "conv_updated";
    public static final String CONVERSATION_RENAMED = "conv_renamed";
    public static final String FRIEND_ADDED_YOU = "friend_added_you";
    public static final String FRIEND_JOINED = "friend_roster_updated";
    public static final String UPDATED_GCM_TOKEN = "cannonical_push_token";

    /**
     * Branches are tested in order, so any type starting with "message" or "conv" is caught by the
     * prefix checks before the exact-match checks that follow them.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        Log.d(TAG, "onPushReceived");
        // Logs every extra key and value before any parsing, which helps when a payload later
        // fails to parse.
        for (String key : data.keySet()) {
            Log.d(TAG, key + ": " + data.get(key));
        }

        String walleMessageType = data.getString("type");

        // Without a type there is nothing to dispatch on, so the push is dropped after logging.
        if (walleMessageType == null){
            Log.e(TAG, "Error receiving message type");
        } else {
            // Prefix match: both "message" and any longer type that begins with it take this
            // branch, but only the exact "message" value goes through the sender check below.
            if (walleMessageType.startsWith("message")) {
                try {
                    String payload = data.getString("payload");
                    // All parsing and storage in this branch sits inside the try, so a malformed
                    // payload is logged and reported to Crashlytics instead of crashing the
                    // service.
                    Message message = MessageFactory.parseSingleMessage(this, payload);
                    // Looks up a local copy of the media; when one is found it is stored on the
                    // message and preferred for prefetching.
                    String localUri = MessageUtils.getLocalUriForUrl(this, message.getMediaUri());
                    message.setLocalUri(localUri);

                    /* Priority fetch media, from the local copy if there is one, otherwise from the mediaUrl */
                    if (localUri != null) {
                        // fetch() only warms Picasso's cache at high priority so the image is
                        // ready later; nothing is displayed here.
                        Picasso.with(getApplicationContext()).load(localUri).priority(Picasso.Priority.HIGH).fetch();
                    } else{
                        Picasso.with(getApplicationContext()).load(message.getMediaUri()).priority(Picasso.Priority.HIGH).fetch();
                    }

                    // The message is written first, then its conversation, and both writes finish
                    // before the broadcast below is sent.
                    MessageFactory.insertMessageIntoDb(this, message);
                    ConversationFactory.insertConversationIntoDb(this, message.getConversation());
                    String ourPhoneNumber = OperationUtils.getPhoneNumber(this);
                    data.getString("extra", null);
                    // Defaults to true, so for prefixed types other than the exact "message" the
                    // notification path always runs.
                    boolean sendNotifications = true;
                    // Messages from this fixed sender still notify, but they skip every Localytics
                    // tag below.
                    final boolean isJane = "+15555550100".equals(message.getFromUser());

                    if ("message".equals(walleMessageType)) {
                        // Suppresses the notification when the sender equals our own phone number,
                        // for example when our own message comes back to us. A null sender would
                        // throw here and land in the catch below.
                        if (!(message.getFromUser().equals(ourPhoneNumber))) {
                            sendNotifications = true;
                        } else {
                            sendNotifications = false;
                        }

                        if (!isJane) {
                            LocalyticsUtils.tagFirstTimeEvent(this,
                                    "Trumpit_Received_Message");
                        }
                    }

                    // The analytics tags are placed around the broadcast, and the message is
                    // marked as received only when a notification was sent, so messages from our
                    // own number are never marked.
                    if (sendNotifications) {
                        if (!isJane) {
                            LocalyticsUtils.tagDay0Event(this, "Trumpit_Received");
                        }

                        sendNotification(message);

                        if (!isJane) {
                            LocalyticsUtils.tagDay0Event(this,
                                    "Notification_Received_Trumpit");
                        }

                        MessageUtils.markMessageAsReceived(this, message);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Error parsing message", e);
                    Crashlytics.logException(e);
                }

            } else if (walleMessageType.equals(FRIEND_JOINED)) {
                // A friend joined, so the user's contacts are read again through the request
                // manager; no listener is attached, so the result is not observed here.
                Request req = WalleRequestFactory.userContactRead();
                WalleRequestManager.from(getApplicationContext()).execute(req, null);
            } else if (walleMessageType.equals(UPDATED_GCM_TOKEN)) {
                // The payload is JSON holding "newToken", which replaces the "gcmToken" preference
                // asynchronously via apply(). A malformed payload or a missing key only prints a
                // stack trace and leaves the stored token unchanged.
                String payload = data.getString("payload");

                try {
                    JSONObject object = new JSONObject(payload);
                    final SharedPreferences prefs =
                            PreferenceManager.getDefaultSharedPreferences(this);
                    prefs.edit().putString("gcmToken", object.getString("newToken")).apply();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (walleMessageType.startsWith("conv")) {
                // Every conv-prefixed type parses the conversation first. The switch then handles
                // the three known types and ignores any others, and all of them end with a message
                // list refresh.
                String payload = (String) data.get("payload");
                Conversation conversation = ConversationFactory.parseResult(getApplicationContext(), payload);

                switch (walleMessageType) {
                    case CONVERSATION_ADDED_ME:
                        // Pulls the conversation's messages from the server, then broadcasts who
                        // added us, taken from the "extra" value.
                        MessageUtils.getMessagesFromServer(getApplicationContext(), conversation.getId());
                        sendAddedNotification(conversation, data.getString("extra"));
                        break;
                    case CONVERSATION_UPDATED:
                        ConversationUtils.updateConversationDb(getApplicationContext(), conversation);
                        break;
                    case CONVERSATION_RENAMED:
                        // The old title must be read before the database update below overwrites
                        // it, so the rename broadcast can carry both the old and the new name.
                        // Long.valueOf requires the id to be a numeric string.
                        Conversation oldConversation = ConversationUtils.getConversationById(getApplicationContext(), Long.valueOf(conversation.getId()));
                        sendRenameNotification(conversation, oldConversation.getTitle(), data.getString("extra"));
                        ConversationUtils.updateConversationDb(getApplicationContext(), conversation);
                        break;
                }

                // Runs for every conv-prefixed type, including ones the switch does not match.
                Request req = WalleRequestFactory.messageListOperation();
                WalleRequestManager.from(getApplicationContext()).execute(req, null);
            } else if (walleMessageType.equals(CONVERSATION_UPDATED) || walleMessageType.equals(CONVERSATION_RENAMED)) {
                String payload = (String) data.get("payload");
                Conversation conversation = ConversationFactory.parseResult(getApplicationContext(), payload);
                ConversationUtils.updateConversationDb(getApplicationContext(), conversation);
            } else if (walleMessageType.equals(FRIEND_ADDED_YOU)) {
                String payload = (String) data.get("payload");
                // Stores the parsed friend request through the content provider, then broadcasts a
                // generic notification titled with the requester's username and with no body.
                FriendRequest friendRequest = FriendRequestFactory.parseResult(payload);
                getApplicationContext().getContentResolver().insert(DbFriendRequests.CONTENT_URI, friendRequest.toContentValues());
                sendGenericNotification(friendRequest.getUsername() + " has added you!", null);
            }
        }
    }

    /**
     * Wraps the message with Parceler and sends an ordered broadcast restricted to this app's
     * package, so only the app's own receivers get it, one at a time in priority order.
     */
    private void sendNotification(Message message) {
        Intent notification = new Intent("it.trump.actions.NEW_MESSAGE");
        notification.putExtra("it.trump.extras.MESSAGE", Parcels.wrap(message));
        notification.setPackage(getPackageName());
        sendOrderedBroadcast(notification, null);
    }

    /**
     * Carries the updated conversation, its previous title and the user named in the push, all in
     * one package-restricted ordered broadcast.
     */
    private void sendRenameNotification(Conversation conversation, String title, String user) {
        Intent notification = new Intent("it.trump.actions.RENAME_CONVERSATION");
        notification.putExtra("it.trump.extras.CONVERSATION", Parcels.wrap(conversation));
        notification.putExtra("it.trump.extras.OLD_NAME", title);
        notification.putExtra("it.trump.extras.USER", user);
        notification.setPackage(getPackageName());
        sendOrderedBroadcast(notification, null);
    }

    /**
     * Same shape as the rename broadcast, but without the old name.
     */
    private void sendAddedNotification(Conversation conversation, String user) {
        Intent notification = new Intent("it.trump.actions.ADDED_TO_CONVERSATION");
        notification.putExtra("it.trump.extras.CONVERSATION", Parcels.wrap(conversation));
        notification.putExtra("it.trump.extras.USER", user);
        notification.setPackage(getPackageName());
        sendOrderedBroadcast(notification, null);
    }

    /**
     * The title and body extras are added only when non-null, so receivers see a missing extra
     * rather than a null one; for example, the friend-request call passes a title and a null body.
     */
    private void sendGenericNotification(String title, String msg) {
        Intent notification = new Intent("it.trump.actions.GENERIC_MESSAGE");
        if (title != null) {
            notification.putExtra("it.trump.extras.TITLE", title);
        }
        if (msg != null) {
            notification.putExtra("it.trump.extras.BODY", msg);
        }
        notification.setPackage(getPackageName());
        sendOrderedBroadcast(notification, null);
    }
}
