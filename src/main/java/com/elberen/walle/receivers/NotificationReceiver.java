/*
 * Forwards four notification actions to NotificationService: it unwraps any Parceler-wrapped
 * message or conversation, reads the string extras and calls the matching static starter, which
 * packs them into a service intent under the same action and keys. Actions it does not recognise
 * are ignored. Its constants also hold the notification ids used across the receivers.
 */
package com.elberen.walle.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elberen.walle.data.model.Conversation;
import com.elberen.walle.data.model.Message;

import org.parceler.Parcels;

/**
 * Broadcast Reciever that hands incoming notification broadcasts to the NotificationService
 *
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = NotificationReceiver.class.getSimpleName();

    /**
     * Posting with an id replaces any notification already shown under it; every notification from
     * NotificationService uses NOTIFICATION_ID, and the gallery alarm uses
     * NOTIFICATION_ID_GALLERY.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final int NOTIFICATION_ID_CONTACTS = 2;
    public static final int NOTIFICATION_ID_GALLERY = 3;
    public static final int NOTIFICATION_ID_STICKERS = 4;

    /**
     * These actions and the extra keys below name both this broadcast and the service intent built
     * from it, so one set of constants routes both hops.
     */
    public static final String ACTION_NEW_MESSAGE = "it.trump.actions.NEW_MESSAGE";
    public static final String ACTION_RENAME_CONVERSATION = "it.trump.actions.RENAME_CONVERSATION";
    public static final String ACTION_ADDED_TO_CONVERSATION = "it.trump.actions.ADDED_TO_CONVERSATION";
    public static final String ACTION_GENERIC_MESSAGE = "it.trump.actions.GENERIC_MESSAGE";

    public static final String EXTRA_MESSAGE = "it.trump.extras.MESSAGE";
    public static final String EXTRA_CONVERSATION = "it.trump.extras.CONVERSATION";
    public static final String EXTRA_OLD_NAME = "it.trump.extras.OLD_NAME";
    public static final String EXTRA_USER = "it.trump.extras.USER";
    public static final String EXTRA_TITLE = "it.trump.extras.TITLE";
    public static final String EXTRA_BODY = "it.trump.extras.BODY";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ACTION_NEW_MESSAGE.equals(action)) {
            // The sender must have put a Parcels.wrap result under EXTRA_MESSAGE, since unwrap
            // reverses that wrapping to rebuild the model.
            Message message = Parcels.unwrap(intent.getParcelableExtra(EXTRA_MESSAGE));
            NotificationService.startNotificationServiceMessage(context, message);
        } else if (ACTION_RENAME_CONVERSATION.equals(action)) {
            Conversation conv = Parcels.unwrap(intent.getParcelableExtra(EXTRA_CONVERSATION));
            // Either string is null when its extra is absent and is passed on unchanged.
            String oldName = intent.getStringExtra(EXTRA_OLD_NAME);
            String user = intent.getStringExtra(EXTRA_USER);

            NotificationService.startNotifcationServiceRenamedConversation(context, conv, oldName, user);
        } else if (ACTION_ADDED_TO_CONVERSATION.equals(action)) {
            Conversation conv = Parcels.unwrap(intent.getParcelableExtra(EXTRA_CONVERSATION));
            String user = intent.getStringExtra(EXTRA_USER);

            NotificationService.startNotifcationServiceAddedToConversation(context, conv, user);
        } else if (ACTION_GENERIC_MESSAGE.equals(action)) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            String body = intent.getStringExtra(EXTRA_BODY);

            NotificationService.startNotifcationServiceGenericMessage(context, title, body);
        }

    }

}
