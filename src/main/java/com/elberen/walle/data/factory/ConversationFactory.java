/*
 * Builds Conversation objects, either from a web-service JSON response via Gson or locally from a
 * title and a comma-separated member string. It stores a conversation through the content provider
 * as a single batch of that conversation's own insert operations.
 */
package com.elberen.walle.data.factory;

import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elberen.walle.data.model.Conversation;
import com.elberen.walle.utils.ConversationUtils;
import com.elberen.walle.utils.DateUtils;

import java.util.Arrays;

import org.joda.time.DateTime;

public class ConversationFactory {
    private static final String TAG = ConversationFactory.class.getSimpleName();

    public static final long STARTING_CONVERSATION_ERROR_ID = Long.MIN_VALUE + 10000;
    public static final long STARTING_MMS_CONVERSATION_ID = -2;

    public static Conversation parseResult(Context context, String wsResponse) {
        Gson gson = new GsonBuilder().create();
        Conversation conv = gson.fromJson(wsResponse, Conversation.class);
        return conv;
    }

    public static Uri insertConversationIntoDb(Context context, Conversation conv) {
        try {
            ContentProviderResult[] resultList = context.getContentResolver()
                    .applyBatch("com.elberen.walle.provider.WalleProvider", conv.toInsertOperations());
            // The URI returned is the result of the first operation from
            // conv.toInsertOperations(), so that operation decides what the caller gets; provider
            // failures return null.
            return resultList[0].uri;
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Conversation generateConversation(Context context, String title, String members) {
        Conversation conv = new Conversation();
        // Splitting "a,b,c" yields members a, b and c, and spaces around the commas are kept;
        // Arrays.asList wraps the split array in a fixed-size list.
        conv.setMembers(Arrays.asList(members.split(",")));
        conv.setTitle(title);
        conv.setId(ConversationUtils.generateTempConversationId(context));
        // The created and modified times come from two separate clock reads, so they can differ by
        // a few milliseconds.
        conv.setCreatedAt(DateUtils.toIso8601String(new DateTime()));
        conv.setModifiedAt(DateUtils.toIso8601String(new DateTime()));
        return conv;
    }
}
