/*
 * Creates Message objects and moves them between web-service JSON, local drafts and the messages
 * table of the content provider. The parsers turn JSON into messages and mark outbound ones read.
 * The generate methods build unsent local messages with negative ids and current timestamps, and
 * the attachment, copy and like variants are layered on the basic text builder. Query helpers read
 * back single messages or a count. The insert methods write messages, reveal hidden media messages
 * and refresh the badge count; single inserts also post a NewMessageEvent.
 */
package com.elberen.walle.data.factory;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elberen.walle.R;
import com.elberen.walle.UpdateBadgeIconCount;
import com.elberen.walle.data.model.Attachment;
import com.elberen.walle.data.model.Conversation;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.data.provider.WalleContent.Dbmessages;
import com.elberen.walle.events.NewMessageEvent;
import com.elberen.walle.utils.ConversationUtils;
import com.elberen.walle.utils.DateUtils;
import com.elberen.walle.utils.MessageUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFactory {

    private static final String TAG = MessageFactory.class.getSimpleName();

    /**
     * Parses Message JSONObject, constructs Message View Model
     */
    public static Message parseSingleMessage(Context context, String wsResponse) {
        Gson gson = new GsonBuilder().create();
        Message msg = gson.fromJson(wsResponse, Message.class);
        // Outbound messages are marked read at parse time; inbound ones keep whatever read flag
        // the JSON carried.
        if (msg.isOutbound(context)) {
            msg.setRead(true);
        }
        return msg;
    }

    /**
     * Parses Message list JSONArray, constructs list of Message View Models
     */
    public static List<Message> parseMessageList(Context context, JSONArray messagesJson) {
        List<Message> messages = new ArrayList<Message>(messagesJson.length());
        // iterate backwards so the list is in reverse order of the returned array
        if (messagesJson.length() > 0) {
            // Walks the array from the end, so [A, B, C] becomes [C, B, A]; an element that is not
            // a JSON object is logged and skipped, which makes the list shorter than the array.
            for(int i = messagesJson.length() - 1; i >= 0; i--) {
                try {
                    JSONObject msg = messagesJson.getJSONObject(i);
                    messages.add(parseSingleMessage(context, msg.toString()));
                } catch (JSONException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }
        return messages;
    }

    public static Message generateMessage(Context c, String conversationId, String message) {
        Message msg = new Message();
        // conversationId must be a decimal long string; anything else throws
        // NumberFormatException.
        msg.setConversationId(Long.parseLong(conversationId));
        msg.setText(message);
        msg.setType(Message.MessageType.TEXT.getName());
        msg.setFromUser(OperationUtils.getPhoneNumber(c));
        // Negating the clock gives a negative temporary id, so a reading of 5000 ms gives -5000;
        // two messages made in the same millisecond share an id.
        msg.setId(-System.currentTimeMillis());
        String now = DateUtils.toIso8601String(new DateTime());
        msg.setCreatedAt(now);
        msg.setModifiedAt(now);
        return msg;
    }

    public static Message generateMessage(Context c, String conversationId, String message,
                                          Attachment attachment) {
        Message msg = generateMessage(c, conversationId, message);

        // Only the exact type "video" sets both type and media type to video; every other
        // attachment becomes an image and keeps the media type generateMessage left.
        if ("video".equals(attachment.getType())) {
            msg.setType(Message.MessageType.VIDEO.getName());
            msg.setMediaType(Message.MessageType.VIDEO.getName());
        } else {
            msg.setType(Message.MessageType.IMAGE.getName());
        }
        msg.setLocalUri(attachment.getUri());
        return msg;
    }

    public static Message generateNewMessageFromExisting(Context c, Message existingMessage) {
        Message msg = generateMessage(c, String.valueOf(existingMessage.getConversationId()),
                existingMessage.getText());
        // The text is cleared after the base builder copied it, so the copy carries only the media
        // and local URIs, along with a new id, new timestamps and the TEXT type.
        msg.setText(null);
        msg.setMediaUri(existingMessage.getMediaUri());
        msg.setLocalUri(existingMessage.getLocalUri());
        return msg;
    }

    public static Message generateLikeMessage(Context c, Message messageToBeLiked) {
        Resources res = c.getResources();
        String emojis = "\uD83D\uDC9C\uD83D\uDC9B\uD83D\uDC99";
        // The emoji string fills the format argument of the love_the_pic resource, and the result
        // replaces the cleared text of the copied media message.
        String loveIt = res.getString(R.string.love_the_pic, emojis);

        Message likeMsg = generateNewMessageFromExisting(c, messageToBeLiked);
        likeMsg.setType(Message.MessageType.LIKE.getName());
        likeMsg.setText(loveIt);

        return likeMsg;
    }

    public static long getMessageCount(Context c) {
        Cursor messageCursor = null;
        ContentResolver contentResolver = c.getContentResolver();
        // Counts every row by loading a full cursor; a null cursor counts as 0.
        messageCursor = contentResolver.query(Dbmessages.CONTENT_URI, null, null, null, null);

        long count = 0;
        if (null != messageCursor) {
            count = messageCursor.getCount();
            messageCursor.close();
        }
        return count;
    }

    @Nullable
    public static Message getWelcomeMessage(Context context) {
        Cursor messageCursor = null;
        Message msg = null;
        ContentResolver contentResolver = context.getContentResolver();
        // Picks the earliest-created message whose media URL equals a fixed value, with LIMIT 1
        // carried on the sort clause. The message's conversation is then looked up and attached;
        // null is returned when nothing matches.
        messageCursor = contentResolver.query(
                Dbmessages.CONTENT_URI,
                null,
                Dbmessages.Columns.MEDIA_URL.getName() + "=?",
                new String[]{"https://s3.amazonaws.com/static.elberen.com/jane_skydiving.png"},
                Dbmessages.Columns.CREATED_TIME.getName() + " ASC" + " LIMIT 1"
        );

        if (null != messageCursor) {
            if (messageCursor.moveToFirst()) {
                msg = Message.fromCursor(messageCursor);
                Conversation conv = ConversationUtils.getConversationById(context, msg.getConversationId());
                msg.setConversation(conv);
            }
            messageCursor.close();
        }
        return msg;
    }

    public static Message getMessageFromLocalId(Context c, long rowId) {
        // Appends the row id as a path segment to address one row, so row 42 becomes .../42; the
        // finally block closes the cursor even if fromCursor throws.
        Cursor cursor = c.getContentResolver().query(Dbmessages.CONTENT_URI.buildUpon().appendPath(String.valueOf(rowId)).build(),
                null,
                null,
                null,
                null);
        Message message = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    message = Message.fromCursor(cursor);
                }
            }
            finally {
                cursor.close();
            }
        }
        return message;
    }


    public static Uri insertMessageIntoDb(Context context, Message msg) {
        Uri insertedRow = context.getContentResolver()
                .insert(Dbmessages.CONTENT_URI, msg.toContentValues());

        ArrayList<ContentProviderOperation> operationsList = new ArrayList<>();

        // For a text message, the first message sharing its media URI is unhidden if it was
        // hidden, and is updated by its row id.
        if (msg.getType().equals("text")) {
            Message messageFromUrl = MessageUtils.getFirstMessageForUrl(context, msg.getMediaUri());
            if (messageFromUrl != null && messageFromUrl.isHidden()) {
                messageFromUrl.setHidden(false);
                context.getContentResolver().update(Dbmessages.CONTENT_URI, messageFromUrl.toContentValues(),
                        Dbmessages.Columns._ID.getName() + "=?", new String[]{String.valueOf(messageFromUrl.getRowId())});
            }
        }

        try {
            context.getContentResolver().applyBatch("com.elberen.walle.provider.WalleProvider", operationsList);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        // The badge refresh and the NewMessageEvent come after the insert call has returned, so
        // listeners get a message that was already handed to the provider.
        UpdateBadgeIconCount.startUpdateBadgeIcon(context);
        EventBus.getDefault().post(new NewMessageEvent(msg));
        return insertedRow;
    }

    public static void batchInsertMessagesIntoDb(Context context, List<Message> messages) {
        // The capacity assumes about two operations per message: one insert plus its
        // conversation's operations.
        ArrayList<ContentProviderOperation> operationsList = new ArrayList<>(messages.size() * 2);

        Set<String> addedConversations = new HashSet<>();
        for (Message msg : messages) {
            ContentProviderOperation.Builder msgOperationBuilder = ContentProviderOperation.newInsert(Dbmessages.CONTENT_URI);
            msgOperationBuilder.withValues(msg.toContentValues());
            operationsList.add(msgOperationBuilder.build());

            // Each conversation's insert operations are added once, right after its first message;
            // for messages in conversations A, A, B the batch is msgA1, A ops, msgA2, msgB, B ops.
            // Every message needs a non-null conversation.
            if (!addedConversations.contains(msg.getConversation().getId())) {
                operationsList.addAll(msg.getConversation().toInsertOperations());
                addedConversations.add(msg.getConversation().getId());
            }
        }

        try {
            // A failed batch is only logged, and the badge is refreshed either way; no event is
            // posted for batch inserts.
            context.getContentResolver().applyBatch("com.elberen.walle.provider.WalleProvider", operationsList);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        UpdateBadgeIconCount.startUpdateBadgeIcon(context);
    }
}
