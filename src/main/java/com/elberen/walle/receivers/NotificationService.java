/*
 * Builds and posts notifications on the IntentService worker thread, one queued intent at a time.
 * The static starters pack arguments into an intent whose action picks the handler in
 * onHandleIntent. A new message gets a big-picture notification with its image loaded
 * synchronously through Picasso; rename, added-to-group and generic intents all go through
 * showGenericNotification. Sender names come from the address book, falling back to a formatted
 * phone number, and all notifications share NOTIFICATION_ID, so each replaces the one before.
 */
package com.elberen.walle.receivers;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.elberen.walle.MainActivity;
import com.elberen.walle.R;
import com.elberen.walle.adapters.binders.ConversationsViewBinder;
import com.elberen.walle.data.model.Conversation;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.utils.AddressBookUtils;
import com.elberen.walle.utils.PhoneUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;

import org.parceler.Parcels;

public class NotificationService extends IntentService {
    private static final String TAG = NotificationService.class.getSimpleName();

    /**
     * The system needs a no-argument constructor to create the service; the name given to super
     * labels its worker thread.
     */
    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent shows nothing.
        if (intent != null) {
            String action = intent.getAction();

            if (NotificationReceiver.ACTION_NEW_MESSAGE.equals(action)) {
                Message message = Parcels.unwrap(intent.getParcelableExtra(NotificationReceiver.EXTRA_MESSAGE));
                // A missing message extra unwraps to null and skips the notification.
                if (message != null) {
                    handleNewMessageNotification(message);
                }
            } else if (NotificationReceiver.ACTION_RENAME_CONVERSATION.equals(action)) {
                Conversation conversation = Parcels.unwrap(intent.getParcelableExtra(NotificationReceiver.EXTRA_CONVERSATION));
                String oldTitle = intent.getStringExtra(NotificationReceiver.EXTRA_OLD_NAME);
                String user = intent.getStringExtra(NotificationReceiver.EXTRA_USER);

                handleRenamedConversationNotification(conversation, oldTitle, user);
            } else if (NotificationReceiver.ACTION_ADDED_TO_CONVERSATION.equals(action)) {
                Conversation conversation = Parcels.unwrap(intent.getParcelableExtra(NotificationReceiver.EXTRA_CONVERSATION));
                String user = intent.getStringExtra(NotificationReceiver.EXTRA_USER);

                handleAddedToConversationNotification(conversation, user);
            } else if (NotificationReceiver.ACTION_GENERIC_MESSAGE.equals(action)) {
                String title = intent.getStringExtra(NotificationReceiver.EXTRA_TITLE);
                String body = intent.getStringExtra(NotificationReceiver.EXTRA_BODY);

                handleGenericNotificatiton(title, body);
            }
        }
    }

    private void handleNewMessageNotification(Message message) {
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
        Log.d(TAG, "Conversation Id: " + message.getConversationId());

        Intent conversationIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP brings an
        // existing MainActivity forward and removes activities above it.
        conversationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        conversationIntent.putExtra("conversation_id", String.valueOf(message.getConversationId()));

        PendingIntent contentIntent;
        // PendingIntent matching ignores extras, so FLAG_CANCEL_CURRENT is what makes the tap
        // carry this message's conversation id instead of an older one with request code 0.
        contentIntent = PendingIntent.getActivity(this, 0, conversationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // getSoundUri(null) always yields the default notification sound.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_MESSAGE)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getName(message.getFromUser()))
                        .setContentText(getMessageText(message))
                        .setSound(getSoundUri(null))
                        .setAutoCancel(true);

        NotificationCompat.BigPictureStyle pic = new NotificationCompat.BigPictureStyle();
        pic.setBigContentTitle(getName(message.getFromUser()));
        pic.setSummaryText(getMessageText(message));
        try {
            // Picasso's get() loads the image synchronously, which works here because
            // onHandleIntent runs off the main thread; on an IOException the notification is still
            // posted, just without the picture.
            pic.bigPicture(Picasso.with(this).load(message.getMediaUri()).get());
        } catch (IOException e) {
            e.printStackTrace();
        }
        mBuilder.setStyle(pic);


        // DEFAULT_SOUND is left out so the sound set on the builder above is not overridden.
        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NotificationReceiver.NOTIFICATION_ID, mBuilder.build());
    }

    private void handleRenamedConversationNotification(Conversation conversation, String oldTitle, String user) {
        // The old group name becomes the title and the body reads "<sender name> renamed this
        // group to <new title>".
        String title = oldTitle;
        String body = getName(user) + " renamed this group to " + conversation.getTitle();
        showGenericNotification(conversation, title, body);
    }

    private void handleAddedToConversationNotification(Conversation conversation, String user) {
        // getTitle turns a title made of phone numbers into contact names before it is shown.
        String title = getTitle(conversation.getTitle());
        String body = getName(user) + " added you.";
        showGenericNotification(conversation, title, body);
    }

    private void handleGenericNotificatiton(String title, String body) {
        // With no conversation, no conversation_id extra is added, so a tap opens MainActivity
        // without one.
        showGenericNotification(null, title, body);
    }

    private void showGenericNotification(Conversation conversation, String title, String body) {
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);

        Intent conversationIntent = new Intent(this, MainActivity.class);
        conversationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (conversation != null) {
            conversationIntent.putExtra("conversation_id", conversation.getId());
        }

        PendingIntent contentIntent;
        contentIntent = PendingIntent.getActivity(this, 0, conversationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_MESSAGE)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setSound(getSoundUri(null))
                        .setAutoCancel(true);

        // A null title or body leaves that field unset on the builder.
        if (title != null) {
            mBuilder.setContentTitle(title);
        }
        if (body != null) {
            mBuilder.setContentText(body);
        }

        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NotificationReceiver.NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Generates a notification sound for the message type.
     * <p/>
     * Uses the default message sound if no custom sound is found for the type.
     *
     * @param messageType used to find a custom sound.
     * @return a sound to play with the notification.
     */
    private Uri getSoundUri(String messageType) {
        // Only a type equal to the IMAGE type name switches to a sound resource bundled in the app
        // package; both callers pass null, so the default notification sound is returned.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (Message.MessageType.IMAGE.getName().equals(messageType)) {
            uri = Uri.parse("android.resource://" + getPackageName() + "/2131100130");
        }
        Log.v(TAG, "sound uri: " + uri.toString());
        return uri;
    }

    /**
     * startService queues the intent; onHandleIntent later unwraps the same extra, so the Message
     * must be one Parceler can wrap.
     */
    public static void startNotificationServiceMessage(Context context, Message message) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(NotificationReceiver.ACTION_NEW_MESSAGE);
        intent.putExtra(NotificationReceiver.EXTRA_MESSAGE, Parcels.wrap(message));
        context.startService(intent);
    }

    public static void startNotifcationServiceRenamedConversation(Context context, Conversation conv, String oldTitle, String user) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(NotificationReceiver.ACTION_RENAME_CONVERSATION);
        intent.putExtra(NotificationReceiver.EXTRA_CONVERSATION, Parcels.wrap(conv));
        intent.putExtra(NotificationReceiver.EXTRA_OLD_NAME, oldTitle);
        intent.putExtra(NotificationReceiver.EXTRA_USER, user);
        context.startService(intent);
    }

    public static void startNotifcationServiceAddedToConversation(Context context, Conversation conv, String user) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(NotificationReceiver.ACTION_ADDED_TO_CONVERSATION);
        intent.putExtra(NotificationReceiver.EXTRA_CONVERSATION, Parcels.wrap(conv));
        intent.putExtra(NotificationReceiver.EXTRA_USER, user);
        context.startService(intent);
    }

    public static void startNotifcationServiceGenericMessage(Context context, String title, String body) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(NotificationReceiver.ACTION_GENERIC_MESSAGE);
        intent.putExtra(NotificationReceiver.EXTRA_TITLE, title);
        intent.putExtra(NotificationReceiver.EXTRA_BODY, body);
        context.startService(intent);
    }

    private String getTitle(String title) {
        String modifiedTitle = title;
        // The title is rewritten only when all of it matches
        // ConversationsViewBinder.phoneNumberList; any other title is returned unchanged.
        Matcher matcher = ConversationsViewBinder.phoneNumberList.matcher(title);
        if (matcher.matches()) {
            String titleWithNames = "";
            String myPhoneNumber = OperationUtils.getPhoneNumber(this);

            // Numbers are split on commas and deduplicated, and every number except the user's own
            // is turned into a name followed by ", ".
            String[] members = title.split(",");
            members = ConversationsViewBinder.removeDuplicates(members);
            for (String phoneNumber : members) {
                // Exact string equality, so the user's number is skipped only when written exactly
                // as getPhoneNumber returns it.
                if (!phoneNumber.equals(myPhoneNumber)) {
                    titleWithNames += getName(phoneNumber) + ", ";
                }
            }
            if (titleWithNames.length() > 0) {
                // Cuts the trailing ", ": for "111,222" with own number "222", "<name of 111>, "
                // becomes "<name of 111>"; if no number remains, the R.string.me text is used.
                titleWithNames = titleWithNames.substring(0, titleWithNames.length() - 2);
            } else {
                titleWithNames = getString(R.string.me);
            }
            modifiedTitle = titleWithNames;
        }

        return modifiedTitle;
    }

    private String getName(String phoneNumber) {
        String name = AddressBookUtils.lookupContactName(this, phoneNumber);
        if (name == null) {
            // When the address book has no match, the number is shown formatted for the default
            // locale.
            name = PhoneUtils.getDisplayFormattedPhoneNumber(this, phoneNumber, Locale.getDefault());
        }

        return name;
    }

    private String getMessageText(Message message) {
        String text = message.getText();
        // A null or empty text is replaced by a label for the attachment type, "image", "video" or
        // anything else.
        if (text == null || text.length() == 0) {
            // Not a text message - show something else than blank
            if ("image".equals(message.getAttachment().getType())) {
                text = getString(R.string.notification_sent_you_image);
            } else if ("video".equals(message.getAttachment().getType())) {
                text = getString(R.string.notification_sent_you_video);
            } else {
                text = getString(R.string.notification_sent_you_message);
            }
        }
        return text;
    }
}
