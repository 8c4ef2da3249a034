/*
 * Reads and updates message rows through the app's content provider, sends read and received
 * receipts to the server with asynchronous Retrofit calls whose outcome is ignored, and keeps one
 * pending message as Gson JSON in the default shared preferences. The mark-as-read methods first
 * clear the unread flag locally. They then send a receipt naming a conversation id and message id
 * taken from a message row, and finally ask for a badge refresh so the count is recomputed after
 * the local update. Lookups return null, false or an empty collection when nothing matches.
 * getMessagesFromServer hands a fetched list to MessageFactory for batch insertion.
 */
package com.elberen.walle.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.elberen.walle.R;
import com.elberen.walle.UpdateBadgeIconCount;
import com.elberen.walle.data.factory.MessageFactory;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.retrofit.TrumpitRestClient;
import com.elberen.walle.retrofit.TrumpitRestService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageUtils {

    private static final String TAG = MessageUtils.class.getSimpleName();
    /**
     * Sentinel server message id: getLikesForMessage skips its query and returns an empty set for
     * it, and getLastSuccessfulMessageFromConversation's ">= 0" filter excludes rows carrying it.
     */
    public static final long DEFAULT_ID = -1;
    /**
     * Remote media URL that getImageLocation replaces with the bundled drawable URI from
     * getLocalJaneUri when the message has no local copy.
     */
    public static final String JANE_URL = "https://static.assets.example/jane_skydiving.png";

    /**
     * Clears the unread flag on every row sharing this message's media URL, not only this
     * message's row, then sends one read receipt for this message's conversation and id. The badge
     * refresh at the end runs even when the media URI is null and the update was skipped.
     */
    public static void markMessageAsRead(Context context, final Message message) {
        if (message.getMediaUri() != null && context != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(WalleContent.Dbmessages.Columns.IS_UNREAD.getName(), false);
            context.getContentResolver()
                   .update(WalleContent.Dbmessages.CONTENT_URI,
                            contentValues,
                            WalleContent.Dbmessages.Columns.MEDIA_URL.getName() + "=?",
                            new String[]{String.valueOf(message.getMediaUri())});

            Call<Void> call = TrumpitRestClient.getInstance(context)
                                               .putConversationMessageRead(OperationUtils.commonParams(context,false),
                                                          message.getConversationId(),
                                                          message.getId());
            // Both callbacks are empty, so the receipt is best effort: a failed request is neither
            // retried nor reported, and the local flag stays cleared either way.
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                }
            });
        }
        UpdateBadgeIconCount.startUpdateBadgeIcon(context);
    }


    /**
     * Clears the unread flag on every row of the conversation but sends only one receipt, for the
     * newest message by creation time as picked by getLastMessageFromConversation. A null context
     * or id skips everything, including the badge refresh.
     */
    public static void markConversationAsRead(Context context, final Long conversationId) {
        if (context != null && conversationId != null) {
            ContentValues cv = new ContentValues();
            cv.put(WalleContent.Dbmessages.Columns.IS_UNREAD.getName(), false);
            context.getContentResolver()
                    .update(WalleContent.Dbmessages.CONTENT_URI,
                            cv,
                            WalleContent.Dbmessages.Columns.CONVERSATION_ID.getName() + "=?",
                            new String[]{String.valueOf(conversationId)});

            // The lookup filters only on conversation id, so the unread update just made does not
            // change which row comes back.
            Message lastMessage = getLastMessageFromConversation(context, String.valueOf(conversationId));
            if (lastMessage != null) {

                Call<Void> call = TrumpitRestClient.getInstance(context)
                                                   .putConversationMessageRead(OperationUtils.commonParams(context, false),
                                                         lastMessage.getConversationId(),
                                                         lastMessage.getId());
                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                    }
                });
            }
            UpdateBadgeIconCount.startUpdateBadgeIcon(context);
        }
    }


    /**
     * Same flow as markConversationAsRead but keyed by media URL: every row with this URL is
     * marked read and a receipt goes out for the newest such row, which may belong to any
     * conversation that shares the URL.
     */
    public static void markUrlAsRead(Context context, final String url) {
        if (context != null && url != null) {
            ContentValues cv = new ContentValues();
            cv.put(WalleContent.Dbmessages.Columns.IS_UNREAD.getName(), false);
            context.getContentResolver()
                    .update(WalleContent.Dbmessages.CONTENT_URI,
                            cv,
                            WalleContent.Dbmessages.Columns.MEDIA_URL.getName() + "=?",
                            new String[]{String.valueOf(url)});

            Message lastMessage = getLastMessageFromUrl(context,url);
            if (lastMessage != null) {

                Call<Void> call = TrumpitRestClient.getInstance(context)
                        .putConversationMessageRead(OperationUtils.commonParams(context, false),
                                lastMessage.getConversationId(),
                                lastMessage.getId());
                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                    }
                });
            }
            UpdateBadgeIconCount.startUpdateBadgeIcon(context);

        }
    }


    /**
     * Only notifies the server: unlike the read methods it changes no local row and does not
     * refresh the badge. The media URI check gates the call even though the URI itself is not
     * sent.
     */
    public static void markMessageAsReceived(Context context, final Message message) {
        if (message.getMediaUri() != null && context != null) {
            Call<Void> call = TrumpitRestClient.getInstance(context)
                                               .putConversationMessageReceived(OperationUtils.commonParams(context, false),
                                                           message.getConversationId(),
                                                           message.getId());

            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {

                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                }
            });
        }
    }


    /**
     * Walks the conversation's rows from the highest local _ID down and returns the first
     * non-empty media URL. Example: rows 7 (empty URL) and 6 (URL "a") read 7, keep looping, then
     * return "a". If no row has a URL, the value read from the last row visited is returned, which
     * may be null or empty; with no rows it stays null.
     */
    public static String getLastConvImageUrlFromDb(Context context, long convId) {
        String[] projection = {WalleContent.Dbmessages.Columns._ID.getName(),
                WalleContent.Dbmessages.Columns.CONVERSATION_ID.getName(),
                WalleContent.Dbmessages.Columns.MEDIA_URL.getName()
        };

        String selection = WalleContent.Dbmessages.Columns.CONVERSATION_ID.getName() + "=?";
        String[] selectionArgs = {String.valueOf(convId)};
        // Newest insert first, judged by local row id rather than creation time.
        String sortOrder = WalleContent.Dbmessages.Columns._ID.getName() + " DESC";
        String imageUrl = null;

        Cursor c = context.getContentResolver().query(WalleContent.Dbmessages.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder);
        if (c != null) {
            while (c.moveToNext()) {
                imageUrl = c.getString(c.getColumnIndex(WalleContent.Dbmessages.Columns.MEDIA_URL.getName()));
                Log.v(TAG, "while loop --> imageUrl = " + imageUrl);
                if (imageUrl != null && imageUrl.length() > 0) {
                    break;
                }
            }
            c.close();
            Log.v(TAG, "getLastConvImageUrlFromDb");
        } else {
            Log.e(TAG, "no content in cursor");
            // A null cursor gives the same null result as a conversation with no rows.
            return null;
        }

        return imageUrl;
    }

    /**
     * Returns the newest message of the conversation by CREATED_TIME, or null when there is none.
     * LIMIT 1 is appended to the sort order because ContentResolver.query has no separate limit
     * argument; it works only if the provider passes the sort string into SQL unchanged.
     */
    public static Message getLastMessageFromConversation(Context context, String convId) {
        Cursor messages = context.getContentResolver().query(WalleContent.Dbmessages.CONTENT_URI, null,
                WalleContent.Dbmessages.Columns.CONVERSATION_ID.getName() + "=?",
                new String[]{convId},
                WalleContent.Dbmessages.Columns.CREATED_TIME.getName() + " DESC LIMIT 1");
        Message lastMessage = null;

        if (messages != null) {

            if (messages.moveToFirst()) {
                    lastMessage = Message.fromCursor(messages);
            }
            messages.close();
        }
        return lastMessage;
    }

    /**
     * Same as getLastMessageFromConversation but matches on media URL, so the result can come from
     * any conversation that contains that URL.
     */
    public static Message getLastMessageFromUrl(Context context,String url) {
        Cursor messages = context.getContentResolver().query(WalleContent.Dbmessages.CONTENT_URI, null,
                WalleContent.Dbmessages.Columns.MEDIA_URL.getName() + "=?",
                new String[]{url},
                WalleContent.Dbmessages.Columns.CREATED_TIME.getName() + " DESC LIMIT 1");
        Message lastMessage = null;
        if (messages != null) {
            if (messages.moveToFirst()) {
                lastMessage = Message.fromCursor(messages);

            }
            messages.close();
        }
        return lastMessage;
    }

    /**
     * Like getLastMessageFromConversation but considers only rows with SERVER_MESSAGE_ID >= 0, so
     * rows holding a negative id such as DEFAULT_ID (-1) are skipped and an older row may be
     * returned instead.
     */
    public static Message getLastSuccessfulMessageFromConversation(Context context, String convId) {
        Cursor messages = context.getContentResolver().query(WalleContent.Dbmessages.CONTENT_URI, null,
                WalleContent.Dbmessages.Columns.CONVERSATION_ID.getName() + "=? AND " +
                WalleContent.Dbmessages.Columns.SERVER_MESSAGE_ID.getName() + " >= 0",
                new String[]{convId},
                WalleContent.Dbmessages.Columns.CREATED_TIME.getName() + " DESC LIMIT 1");
        Message lastMessage = null;
        if (messages != null) {
            if (messages.moveToFirst()) {
                lastMessage = Message.fromCursor(messages);
            }
            messages.close();
        }
        return lastMessage;
    }


    /**
     * Collects unread rows newest first by _ID, then loads each full Message with a second query
     * by server id, so n unread rows cost n + 1 queries. The flag is matched as the string "1",
     * which relies on the stored boolean being kept as the integer 1. Rows sharing a server id
     * each add an entry, possibly the same record twice.
     */
    public static List<Message> getUnreadMessagesByIds(Context c) {
        String[] projection = {
                WalleContent.Dbmessages.Columns._ID.getName(),
                WalleContent.Dbmessages.Columns.SERVER_MESSAGE_ID.getName()
        };

        String selection = WalleContent.Dbmessages.Columns.IS_UNREAD.getName() + "=?";
        String[] selectionArgs = {String.valueOf(1)};
        String sortOrder = WalleContent.Dbmessages.Columns._ID.getName() + " DESC";

        Cursor cursor = c.getContentResolver().query(WalleContent.Dbmessages.CONTENT_URI, projection,
                selection,
                selectionArgs,
                sortOrder);
        List<Message> unreadMessages = new ArrayList<>();

        if (cursor != null) {
            while(cursor.moveToNext()) {
                int serverMessageIdIndex = cursor.getColumnIndex(WalleContent.Dbmessages.Columns.SERVER_MESSAGE_ID.getName());
                String serverMessageId = cursor.getString(serverMessageIdIndex);
                Message message = getMessageByServerId(c, Long.parseLong(serverMessageId));
                unreadMessages.add(message);
            }
            cursor.close();
        }
        return unreadMessages;
    }


    /**
     * Returns the distinct phone numbers recorded as liking the message; the set drops repeated
     * rows for the same number. DEFAULT_ID, a null cursor or no rows all give an empty set.
     */
    public static Set<String> getLikesForMessage(Context c, long serverMessageId) {
        Set<String> likes = new HashSet<>();
        if (serverMessageId != DEFAULT_ID) {
            Cursor cursor = c.getContentResolver().query(WalleContent.DbMessageLikes.CONTENT_URI,
                    null,
                    WalleContent.DbMessageLikes.Columns.SERVER_MESSAGE_ID.getName() + "=?",
                    new String[]{String.valueOf(serverMessageId)},
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        likes.add(cursor.getString(cursor.getColumnIndex(WalleContent.DbMessageLikes.Columns.PHONE_NUMBER.getName())));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return likes;
    }

    /**
     * Returns a row with this server message id, or null when none matches. Sorting on the column
     * the selection already fixes leaves ties unordered, so if several local rows share the id,
     * which one comes back is up to the provider.
     */
    public static Message getMessageByServerId(Context context, long messageId) {
        Message msg = null;
        String[] projection = null;
        String selection = WalleContent.Dbmessages.Columns.SERVER_MESSAGE_ID.getName() + "=?";
        String[] selectionArgs = {String.valueOf(messageId)};
        String sortOrder = WalleContent.Dbmessages.Columns.SERVER_MESSAGE_ID.getName() + " DESC";
        Cursor cursor = context.getContentResolver().query(WalleContent.Dbmessages.CONTENT_URI,
                projection, selection, selectionArgs, sortOrder);
        if (cursor.moveToFirst()) {
            msg = Message.fromCursor(cursor);
        }
        cursor.close();

        return msg;
    }

    // Finds the first message record for a url
    public static Message getFirstMessageForUrl(Context context, String url) {
        Message msg = null;
        String[] projection = null;
        String selection = WalleContent.Dbmessages.Columns.MEDIA_URL.getName() + "=?";
        String[] selectionArgs = {String.valueOf(url)};
        // Ordering by absolute server id with LIMIT 1 picks the row whose id is closest to zero,
        // so negative ids count by their size: ids -1, 5 and 12 give the -1 row, while ids -20 and
        // 5 give the 5 row.
        String sortOrder = "abs(" + WalleContent.Dbmessages.Columns.SERVER_MESSAGE_ID.getName() + ") ASC LIMIT 1";
        Cursor cursor = context.getContentResolver().query(WalleContent.Dbmessages.CONTENT_URI,
                projection, selection, selectionArgs, sortOrder);
        if (cursor.moveToFirst()) {
            msg = Message.fromCursor(cursor);
        }
        cursor.close();
        return msg;
    }

    /**
     * Counts rows that share the image URL and returns true only when more than one row has it.
     * Example: two rows give count 2 and true; one row, no rows or a null URL give false.
     */
    public static boolean isResponse(Context context, String imageUrl) {
        boolean isResponse = false;
        if (imageUrl != null) {

            String[] projection = new String[]{WalleContent.Dbmessages.Columns.MEDIA_URL.getName()};
            String selection = WalleContent.Dbmessages.Columns.MEDIA_URL.getName() + "=?";
            String[] selectionArgs = {imageUrl};

            Cursor cursor = context.getContentResolver().query(WalleContent.Dbmessages.CONTENT_URI, projection, selection, selectionArgs, null);

            if (cursor != null) {

                int count = cursor.getCount();

                Log.v(TAG, "play sound url count " + count);

                isResponse = (count > 1);

                cursor.close();
            }
        }

        return isResponse;
    }

    /**
     * Chooses where to load a message's image from: the local URI when set, else the bundled
     * drawable URI when the media URL equals JANE_URL, else the media URL itself. A null message
     * gives null.
     */
    @Nullable
    public static String getImageLocation(Context c, Message msg) {

        String uriStr = null;
        if(msg != null) {
            uriStr = msg.getMediaUri();
            if(msg.getLocalUri() != null) {
                uriStr = msg.getLocalUri();
            } else if(JANE_URL.equals(uriStr)) {
                uriStr = getLocalJaneUri(c);
            }
        }
        return uriStr;
    }

    /**
     * Returns the local media URI of a row with this URL that has one stored, or null when no such
     * row exists or the URL is null. No sort order is given, so when several rows qualify, which
     * row's URI is returned is not defined.
     */
    public static String getLocalUriForUrl(Context context, String url) {
        String imageLocation = null;

        if(url != null) {
            Cursor cursor = context.getContentResolver().query(WalleContent.Dbmessages.CONTENT_URI,
                    null,
                    WalleContent.Dbmessages.Columns.MEDIA_URL.getName() + " =? AND "
                            + WalleContent.Dbmessages.Columns.LOCAL_MEDIA_URI.getName() + " IS NOT NULL",
                    new String[]{url},
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    imageLocation = cursor.getString(cursor.getColumnIndex(WalleContent.Dbmessages.Columns.LOCAL_MEDIA_URI.getName()));
                }
                cursor.close();
            }
        }
        return imageLocation;
    }

    /**
     * Builds an android.resource URI from the package name and the drawable's integer resource id,
     * a form that resource loaders accept in place of the resource name.
     */
    @NonNull
    public static String getLocalJaneUri(Context c) {
        return "android.resource://" + c.getPackageName() +
                "/" + R.drawable.jane_skydiving;
    }

    /**
     * True only when the conversation's member rows hold exactly one distinct phone number and it
     * equals the user's own number from OperationUtils. Duplicate rows for that number collapse in
     * the set and still count as one; a conversation with no member rows gives false.
     */
    public static boolean isMessageToSelf(Context c, Message message) {
        boolean isMessageToSelf = false;
        String ourPhoneNumber = OperationUtils.getPhoneNumber(c);
        Set<String> members = new HashSet<>(2);
        Cursor cursor = c.getContentResolver().query(WalleContent.DbConversationMembers.CONTENT_URI,
                null,
                WalleContent.DbConversationMembers.Columns.CONVERSATION_ID.getName() + "=?",
                new String[]{String.valueOf(message.getConversationId())}, null);
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    members.add(cursor.getString(cursor.getColumnIndex(WalleContent.DbConversationMembers.Columns.PHONE_NUMBER.getName())));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(members.size() == 1 && members.contains(ourPhoneNumber)){
            isMessageToSelf = true;
        }
        return isMessageToSelf;
    }

    /**
     * Reads the same member set as isMessageToSelf but returns true when the fixed number below is
     * among the members, whatever other members are present.
     */
    public static boolean isMessageToJane(Context c, Message message) {
        boolean isMessageToSelf = false;
        String ourPhoneNumber = OperationUtils.getPhoneNumber(c);
        Set<String> members = new HashSet<>(2);
        Cursor cursor = c.getContentResolver().query(WalleContent.DbConversationMembers.CONTENT_URI,
                null,
                WalleContent.DbConversationMembers.Columns.CONVERSATION_ID.getName() + "=?",
                new String[]{String.valueOf(message.getConversationId())}, null);
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    members.add(cursor.getString(cursor.getColumnIndex(WalleContent.DbConversationMembers.Columns.PHONE_NUMBER.getName())));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if(members.contains("+15555550100")){
            isMessageToSelf = true;
        }
        return isMessageToSelf;
    }

    // for the message to self
    public static Message getDelayedMessage(Context context){
        // Restores the pending message from JSON under the messageToSelf key, or returns null when
        // the key is absent. setDelayedMessage writes this key and clearDelayedMessage removes it.
        Message message = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs.contains("messageToSelf")){
            Gson gson = new Gson();
            // The empty-string default is never used, because contains() was checked first.
            message = gson.fromJson(prefs.getString("messageToSelf",""), Message.class);
        }
        return message;
    }

    /**
     * Overwrites any earlier pending message, since a single key is used. apply() writes to disk
     * asynchronously, but the in-memory preferences update at once, so getDelayedMessage sees the
     * new value immediately. A null message is stored as the JSON text null, which Gson reads back
     * as null.
     */
    public static void setDelayedMessage(Context context,Message message){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String msgJson = gson.toJson(message);
        prefs.edit().putString("messageToSelf", msgJson).apply();
    }

    /**
     * The contains check skips opening an editor when nothing is stored.
     */
    public static void clearDelayedMessage(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(prefs.contains("messageToSelf")) {
            prefs.edit().remove("messageToSelf").apply();
        }
    }

    /**
     * Fetches the conversation's messages and batch-inserts them from the response callback. The
     * convId must be a decimal number string for parseLong. The badge refresh at the end runs
     * right after enqueueing, before the response arrives, so it reflects the database as it was
     * before the insert.
     */
    public static void getMessagesFromServer(final Context context, String convId) {

        if (context != null && convId != null) {
            HashMap<String, String> commonHeaders = OperationUtils.commonHeaders(context);
            TrumpitRestService restClient = TrumpitRestClient.getInstance(context);
            Call<List<Message>> call = restClient.getMessages(commonHeaders, Long.parseLong(convId));
            call.enqueue(new Callback<List<Message>>() {
                @Override
                public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                    if(response.isSuccessful()) {
                        Object responseBody = response.body();
                        // The copy keeps only elements that are Message instances; an empty result
                        // skips the insert entirely.
                        if(responseBody != null && responseBody instanceof List) {
                            List<Message> messages = new ArrayList<>();
                            List<?> tempList = (List<?>) responseBody;
                            for (Object obj : tempList) {
                                if (obj instanceof Message) {
                                    messages.add((Message) obj);
                                }
                            }
                            if (messages.size() > 0) {
                                MessageFactory.batchInsertMessagesIntoDb(context, messages);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<List<Message>> call, Throwable t) {
                    // do nothing..
                }
            });
        }
        UpdateBadgeIconCount.startUpdateBadgeIcon(context);
    }
}
