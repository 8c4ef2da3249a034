/*
 * Manages conversations stored in the local content provider and on the remote REST service.
 * Conversations are keyed by a server id kept as text: non-negative ids and the temporary range
 * starting at -9223372036854765808 count as native, and negative ids above that range count as
 * MMS. New MMS and temporary ids are minted by going one below the lowest stored id. Lookups read
 * the conversation and member tables and build Conversation objects, and Rx observables wrap some
 * of them for background use. Title and membership changes go to the server through Retrofit
 * calls, and local tables change only from successful responses, with EventBus events and badge or
 * contact updates telling the rest of the app.
 */
package com.elberen.walle.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.elberen.walle.UpdateBadgeIconCount;
import com.elberen.walle.data.factory.ConversationFactory;
import com.elberen.walle.data.model.Conversation;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.data.provider.WalleContent.DbConversationMembers;
import com.elberen.walle.data.provider.WalleContent.Dbconversation;
import com.elberen.walle.data.provider.WalleContent.Dbconversation.Columns;
import com.elberen.walle.events.LeftConversationEvent;
import com.elberen.walle.events.RequestMessageListEvent;
import com.elberen.walle.retrofit.TrumpitRestClient;
import com.elberen.walle.services.UpdateContactsService;
import com.elberen.walle.singletons.TrumpitRequestManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.parceler.apache.commons.lang.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Implements static utility methods useful for conversation management.
 */

public class ConversationUtils {

    /**
     * NATIVE and MMS pick id ranges in lookupExistingConversation; ALL leaves the query unfiltered
     * there. getConversationType only ever returns NATIVE or MMS.
     */
    public enum ConversationType {
        NATIVE,
        MMS,
        ALL,
    }

    /**
     * find if a conversation exists with matching members
     *
     * @param context
     * @param type    - NATIVE or MMS
     * @param members - List of phone numbers of members to search for
     * @return Observable observable that will return a conversation containing all IDs
     */
    public static Observable<Conversation> findExistingConversation(
    final Context context, final ConversationType type,
    final List<String> members) {

        // Observable.create defers the database work until subscription, so it runs on the
        // subscriber's scheduler. Each subscription emits exactly one item, which is null when no
        // member set matches, and then completes.
        final Observable<Conversation> observable = Observable.create(subscriber -> {
            Conversation conv = null;
            // The id comes back as cursor text, so it is parsed to a long before the row lookup.
            String conversation_id = lookupExistingConversation(context, type, members);
            if (conversation_id != null) {
                conv = getConversationById(context, Long.parseLong(conversation_id));
            }
            subscriber.onNext(conv);
            subscriber.onCompleted();
        });
        return observable;
    }

    /**
     * Adds our own number to contacts, so the list must be mutable. An existing native
     * conversation is reused unless its error is 1. In that case its id goes to conversationPost
     * as the local id; with no match, a new conversation is posted, titled with the given title or
     * else after the contacts. A failed post stores msg with its error.
     */
    public static Observable<String> getConversationId(Context context, List<String> contacts,
                                                       @Nullable String title, @Nullable Message msg) {
        String ourPhoneNumber = OperationUtils.getPhoneNumber(context);
        // The contains check keeps the device number from being added twice. The caller's list is
        // changed in place, and the same list is later sent to the post.
        if (!contacts.contains(ourPhoneNumber)) contacts.add(ourPhoneNumber);

        TrumpitRequestManager trm = TrumpitRequestManager.getInstance(context);

        // subscribeOn(io) moves the provider query in findExistingConversation off the calling
        // thread.
        return findExistingConversation(context, ConversationType.NATIVE, contacts)
                .subscribeOn(Schedulers.io())
                .flatMap(conversation -> {
                    String localConversationId = null;
                    if (conversation != null && conversation.getId() != null) {
                        // Any error status other than 1 reuses the stored id as it is. With status
                        // 1 the stored id is passed to the post as the local id instead.
                        if (conversation.getError() != 1) {
                            return Observable.just(conversation.getId());
                        }
                        localConversationId = conversation.getId();
                    }
                    // The observable from conversationPost becomes the result. Its emitted string
                    // is the id that callers use.
                    return trm.conversationPost(contacts,
                            title != null ? title : CollectionUtils.getListAsString(contacts),
                            localConversationId, msg);
                });
    }

    public static final String TAG = ConversationUtils.class.getSimpleName();

    public static String lookupExistingConversation(Context context, ConversationType type,
                                                    List<String> members) {
        // Repeats are dropped and the list is sorted, so the order and duplicates of the input
        // don't matter. For example, [b, a, b] becomes [a, b].
        String result = null;
        final HashSet<String> memberSet = new HashSet<>( members );
        List<String> memberList = new ArrayList<>(memberSet);
        Collections.sort(memberList);
        String selection = null;

        // The NATIVE filter covers ids from 0 up plus the temporary range at or below
        // -9223372036854765808. A conversation that has only a temporary id can therefore be
        // found. The MMS filter covers -2 down to just above the temporary range, and ALL keeps
        // the selection null.
        if (type == ConversationType.NATIVE) {
            selection = DbConversationMembers.Columns.CONVERSATION_ID.getName() + " >= 0 OR " +
                        DbConversationMembers.Columns.CONVERSATION_ID.getName() + " <= -9223372036854765808";
        } else if (type == ConversationType.MMS) {
            selection = DbConversationMembers.Columns.CONVERSATION_ID.getName() + " <= -2 AND " +
                        DbConversationMembers.Columns.CONVERSATION_ID.getName() + " > -9223372036854765808";
        }

        // With ids in descending order, the first match is the one with the highest id. Among
        // native matches, a non-negative id comes before a temporary one.
        final Cursor c = context.getContentResolver().query(DbConversationMembers.AGGREGATED_CONTENT_URI, null, selection,
                null, DbConversationMembers.Columns.CONVERSATION_ID.getName() + " DESC");
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String members_string = c.getString(c.getColumnIndex(DbConversationMembers.Columns.AGGREGATE_MEMBERS.getName()));
                    if (members_string != null) {
                        // Stored members are split on commas but are not deduplicated. A row whose
                        // list repeats a number never equals the deduplicated request list.
                        List<String> keys = new ArrayList<>(Arrays.asList(members_string.split(",")));
                        Collections.sort(keys);
                        if (CollectionUtils.areListsEqual(memberList, keys)) {
                            result = c.getString( c.getColumnIndex( DbConversationMembers.Columns.CONVERSATION_ID.getName()) );
                            Log.d(TAG, "Existing conversation found: " + result);
                            break;
                        }
                    } else {
                        // A row with no aggregated members is logged to Crashlytics and skipped,
                        // and the scan goes on to the next row.
                        Crashlytics.log(Log.ERROR, TAG, "No conversation members found for type: " + type);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        return result;
    }

    /**
     * Returns false only when the title has no commas, or when its comma-separated parts, sorted,
     * equal the sorted member list. Example: members [b, a, c] and title "a,b,c" give 2 commas,
     * which is 3 minus 1, and both sorted lists are [a, b, c], so it returns false. Title "x,y"
     * with three members has 1 comma and returns true.
     */
    public static boolean updateTitleIfNameBased(Context context, String conversation_id) {

        boolean needsUpdate = true; // default case
        Conversation conv = getConversationById( context, Long.parseLong(conversation_id));

        if (conv != null) {
            List<String> members = conv.getMembers();
            String title = conv.getTitle();
            int match_count = StringUtils.countMatches(title, ",");

            if (match_count == 0 ) {
                // title is a single-person title so no update required
                needsUpdate = false;
            } else if ( match_count == (members.size() - 1)) {
                // if this is name-based conversation title, the number of separators should == member count -1
                // If these two things are equal it is certainly name-based so we need to compare with members list
                Collections.sort(members);
                // The member list is sorted in place just above. The title parts are sorted the
                // same way so the two lists compare element by element.
                List<String> title_keys = new ArrayList<>(Arrays.asList(title.split(",")) );
                Collections.sort( title_keys);
                if (CollectionUtils.areListsEqual(members, title_keys)) {
                    needsUpdate = false;
                }
            }
        }
        return needsUpdate;
    }

    public static boolean hasLeftConversation(Context context, String conversation_id) {
        // A null or empty id returns false before any parsing or query.
        if (conversation_id == null || conversation_id.isEmpty()) return false;

        String deviceNumber = OperationUtils.getPhoneNumber(context);
        Conversation conv = getConversationById(context, Long.parseLong(conversation_id));
        // The device's own number is no longer among the members
        return conv != null && conv.getMembers() != null && !conv.getMembers().contains(deviceNumber);
    }

    /**
     * The string must parse as a long, or Long.parseLong throws NumberFormatException.
     */
    public static ConversationType getConversationType(String conversation_id) {
        return getConversationType(Long.parseLong(conversation_id));
    }

    public static ConversationType getConversationType(long conversation_id) {
        // Example: -2 gives MMS, 5 gives NATIVE, and -9223372036854765808 itself gives NATIVE
        // because of the strict comparison.
        ConversationType type = ConversationType.NATIVE;
        // Negative ids above the temporary id range belong to MMS conversations
        if (conversation_id < 0 && conversation_id > -9223372036854765808L) {
            type = ConversationType.MMS;
        }
        return type;
    }


    /**
     * Get a specific conversation for a given _ID value
     *
     * @param context
     * @param conv_id
     * @return Observable emitting a conversation object
     */
    public static Observable<Conversation> findConversationById(final Context context, final long conv_id) {
        // Follows the same single-emission pattern as findExistingConversation. The lookup runs
        // only when subscribed.
        final Observable<Conversation> observable = Observable.create(subscriber -> {

            Conversation conv = getConversationById(context, conv_id);

            subscriber.onNext(conv);
            subscriber.onCompleted();
        });
        return observable;
    }

    /**
     * Matches conv_id against SERVER_ID, not _ID, and the row's _ID becomes the local id. Returns
     * null only when the provider gives no cursor. When no row matches, it returns a Conversation
     * with nothing set, which is why callers check getId() for null.
     */
    public static Conversation getConversationById(Context context, long conv_id) {

        final String[] PROJECTION = new String[]{
                Columns._ID.getName(),
                Columns.SERVER_ID.getName(),
                Columns.TITLE.getName(),
                Columns.CREATED_TIME.getName(),
                Columns.MODIFIED_TIME.getName(),
                Columns.ERROR_STATUS.getName()
        };
        // Specifies the textual expression for the WHERE clause
        final String SELECTION = Columns.SERVER_ID.getName() + "=?";
        // Defines a variable to contain the selection value
        final String[] SELECTION_ARGS = new String[]{String.valueOf(conv_id)};
        // Sorting by _ID descending means that, if several rows share a server id, the most
        // recently inserted one fills the result.
        final String SORTORDER = Columns._ID.getName() + " DESC";
        final Cursor c = context.getContentResolver().query(Dbconversation.CONTENT_URI, PROJECTION, SELECTION, SELECTION_ARGS, SORTORDER);

        final Conversation result = new Conversation();
        if (c == null) {
            Log.e(TAG, "no content in cursor");
            return null;
        } else {
            if (c.moveToNext()) {
                final long id = c.getLong(c.getColumnIndex(Columns._ID.getName()));
                result.setLocalId(Long.toString(id));
                result.setId(String.valueOf(conv_id));
                // Members come from a second query on the members table, keyed by the same server
                // id.
                result.setMembers(getConversationMembers(context, conv_id));
                final String title = c.getString( c.getColumnIndex( Columns.TITLE.getName()));
                result.setTitle(title);
                final String createdAt = c.getString( c.getColumnIndex( Columns.CREATED_TIME.getName()));
                result.setCreatedAt(createdAt);
                final String modifiedAt = c.getString(c.getColumnIndex(Columns.MODIFIED_TIME.getName()));
                result.setModifiedAt(modifiedAt);
                final int error = c.getInt(c.getColumnIndex(Columns.ERROR_STATUS.getName()));
                result.setError(error);
            }
            c.close();
            Log.v(TAG, "getConversationById");
        }
        return result;
    }

    /**
     * Never returns null. If there is no cursor or no member rows, the list is empty. Numbers come
     * newest-inserted first because of the _ID DESC order.
     */
    @NonNull
    public static List<String> getConversationMembers(Context context, long conv_id) {

        final String[] PROJECTION = new String[]{
                DbConversationMembers.Columns._ID.getName(),
                DbConversationMembers.Columns.CONVERSATION_ID.getName(),
                DbConversationMembers.Columns.PHONE_NUMBER.getName()};

        // Specifies the textual expression for the WHERE clause
        final String SELECTION = DbConversationMembers.Columns.CONVERSATION_ID.getName() + "=?";
        // Defines a variable to contain the selection value
        final String[] SELECTION_ARGS = new String[]{String.valueOf(conv_id)};
        final String SORTORDER = DbConversationMembers.Columns._ID.getName() + " DESC";
        final Cursor c = context.getContentResolver().query(DbConversationMembers.CONTENT_URI, PROJECTION, SELECTION, SELECTION_ARGS, SORTORDER);
        final List<String> members = new ArrayList<>();
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    final String phone_number = c.getString(c.getColumnIndex(DbConversationMembers.Columns.PHONE_NUMBER.getName()));
                    members.add(phone_number);
                } while (c.moveToNext());
            }
            c.close();
        }
        return members;
    }

    /**
     * Returns the local _ID for a server id, or -1 when there is no cursor or no matching row. The
     * cursor is closed on every path.
     */
    public static long getConversationRowId(Context context, long server_id) {
        final Cursor c = context.getContentResolver().query(Dbconversation.CONTENT_URI, null,
                Columns.SERVER_ID.getName() + "=?",
                new String[]{String.valueOf(server_id)}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                final long rowId = c.getLong(c.getColumnIndex(Columns._ID.getName()));
                c.close();
                return rowId;
            }
            c.close();
        }
        return -1;
    }

    public static String insertMmsConversationIntoDb(Context context, Conversation conv) {

        // The conversation's id is overwritten with the new MMS id. That id is reserved only once
        // the insert below stores the row, so generating and inserting must stay together.
        String server_id = generateNewMmsConversationId(context);
        conv.setId(server_id);
        ConversationFactory.insertConversationIntoDb(context, conv);
        return server_id;
    }

    /*
        MMS conversation ids start at -2 and each new one is one lower than the lowest id in the database
         */
    public static String generateNewMmsConversationId(Context context) {
        return getDecrementingConversationId(context, -2L);
    }

    /**
     * temporary conversation ids start at -9223372036854765808 and decrease
     *
     * @param context
     * @return
     */
    public static String generateTempConversationId(Context context) {
        // For temporary ids the selection stays null, so every row counts. If lowest stored id is
        // -9223372036854765810, the next one is -9223372036854765811.
        return getDecrementingConversationId(context, -9223372036854765808L);
    }

    /**
     * New ids are one below the lowest SERVER_ID, or initialValue when that lowest id is above it.
     * Ids in the temporary range are ignored unless initialValue is itself a temporary id. For
     * example, if the lowest stored non-temporary id is -5, an
     * MMS request gives -6; if only ids 0 and up exist, it gives -2. The id is claimed only once
     * its row is inserted, so two calls before an insert return the same value.
     */
    private static String getDecrementingConversationId(Context context, long initialValue) {

        final String[] PROJECTION = new String[]{
        Columns._ID.getName(),
        Columns.SERVER_ID.getName()};
        // SERVER_ID is cast to INTEGER so rows sort by number, not text; as text "10" would sort
        // before "9".
        String SORT_ORDER = "CAST (" + Columns.SERVER_ID.getName() + " as INTEGER) ASC";
        // ContentResolver.query has no limit argument, so LIMIT is attached to the sort-order
        // string and only the single lowest row comes back.
        String LIMIT = " LIMIT 1";
        // When minting MMS ids, temporary rows are excluded. Otherwise the lowest stored id would
        // always be a temporary one and MMS ids would continue below it.
        final String SELECTION = initialValue > -9223372036854765808L
            ? "CAST (" + Columns.SERVER_ID.getName() + " as INTEGER) > -9223372036854765808"
            : null;
        final Cursor c = context.getContentResolver().query(Dbconversation.CONTENT_URI, PROJECTION, SELECTION, null,
            SORT_ORDER + LIMIT);
        String prev_conversation_id = null;
        String server_message_id;
        if (c == null) {
            Log.e(TAG, "no content in cursor");
            // No cursor means no id can be minted, and the caller gets null.
            return null;
        } else {
            if (c.moveToFirst()) {
                prev_conversation_id = c.getString(c.getColumnIndex(Columns.SERVER_ID.getName()));
                Log.v(TAG, "prevConversationId = " + prev_conversation_id);
            }
            c.close();
            if (prev_conversation_id == null || prev_conversation_id.length() < 1) {
                // initial condition, no messages present, zero length id
                server_message_id = String.valueOf(initialValue);
            } else {
                long prevNativeMsgId = Long.parseLong(prev_conversation_id);
                // Example: if the lowest non-temporary id is 7, then 7 > -2 and the MMS id is
                // "-2". If it is -4, the result is "-5".
                if (prevNativeMsgId > initialValue) {
                    server_message_id = String.valueOf(initialValue);
                } else {
                    // must return lower than previous ID
                    server_message_id = String.valueOf(prevNativeMsgId - 1);
                }
                Log.v(TAG, "new mms message id = " + server_message_id);
            }
        }
        return server_message_id;
    }

    /**
     * Generate mms ids and store in database
     * WARNING: use only for testing
     * These are stubbed entries, not useful message data
     *
     * @param context
     */
    public static void test_generateNewMmsConversationId(Context context, int mms_msg_placeholder_count) {

        // Each insert lands before the next id is generated. Starting with no MMS rows, the loop
        // produces -2, -3, -4 and so on.
        for (int i = 0; i < mms_msg_placeholder_count; i++) {
            Conversation conv = new Conversation();
            String now = DateUtils.toIso8601String(new DateTime());
            conv.setCreatedAt(now);
            conv.setModifiedAt(now);
            String mms_id = insertMmsConversationIntoDb( context, conv );
            Log.v(TAG, "mms_id = " + mms_id);
        }
    }

    public static void renameConversation(final Context context, final String convId, final String newTitle) {

        if (context == null || convId == null) return;
        // convId must parse as a long, or this throws before any request is made.
        Call call = TrumpitRestClient.getInstance(context).putConversationTitle(
            OperationUtils.commonParams(context), Long.parseLong(convId), newTitle);
        call.enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                // The local title is written only after the server accepts the rename. The update
                // is keyed by SERVER_ID, and failures are dropped silently.
                if (response.isSuccessful()) {
                    // Make sure update was a success before updating conversation title
                    final ContentValues cv = new ContentValues();
                    cv.put(Columns.TITLE.getName(), newTitle);
                    context.getContentResolver().update(Dbconversation.CONTENT_URI, cv,
                        Columns.SERVER_ID.getName() + "=?",
                        new String[]{convId});
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {}
        });
    }


    /**
     * Only sends the request. Any local database change has to happen in the caller's callback.
     */
    public static void renameConversation(final Context context, final String convId, final String newTitle, final Callback<Conversation> callback) {

        if (context == null || convId == null) return;

        Log.v(TAG, "rename conversation with id: " + convId);
        Call<Conversation> call = TrumpitRestClient.getInstance(context).putConversationTitle(
            OperationUtils.commonParams(context), Long.parseLong(convId), newTitle);
        call.enqueue(callback);

    }

    public static void removeMember(final Context context, final String convId, String phoneNumber) {

        // With a null argument, only the badge refresh runs and no request is sent.
        if (context == null || convId == null || phoneNumber == null) {
            UpdateBadgeIconCount.startUpdateBadgeIcon(context);
            return;
        }
        // Both numbers are in E.164 form when compared, so formatting differences don't block
        // removing the device's own number.
        final String removeMemberPhoneNumber = PhoneUtils.getE164FormattedNumber( context, phoneNumber );
        String deviceNumber = OperationUtils.getPhoneNumber(context);

        // For any number other than the device's, the method logs and returns without a request or
        // badge refresh.
        if(!removeMemberPhoneNumber.equals(deviceNumber)) {
            Log.e(TAG, "Error: Currently only supports removing 'self' from conversation");
            return;
        }

        HashMap<String, String> headers = OperationUtils.commonHeaders(context);
        Call<Conversation> call = TrumpitRestClient.getInstance(context).removeMember( headers, convId, removeMemberPhoneNumber);
        call.enqueue(new Callback<Conversation>() {

            @Override
            public void onResponse(final Call call, final Response response) {
                if (response.isSuccessful()) {
                    final Object obj = response.body();
                    if (obj != null && obj instanceof Conversation) {
                        Conversation conv = (Conversation)obj;
                        List<String> members = conv.getMembers();
                        // Safety net check before removing
                        if (members != null && !members.contains(removeMemberPhoneNumber)) {
                            final ContentResolver cr = context.getContentResolver();
                            int rows_deleted = cr.delete(DbConversationMembers.CONTENT_URI,
                                DbConversationMembers.Columns.CONVERSATION_ID.getName() + "=? AND " +
                                DbConversationMembers.Columns.PHONE_NUMBER.getName() + "=? ",
                                new String[]{conv.getId(), removeMemberPhoneNumber});
                            Log.v(TAG, "Deleted row: " + rows_deleted);
                            // The event carries the server's conversation id so listeners can
                            // react to leaving it.
                            EventBus.getDefault().post(new LeftConversationEvent(conv.getId()));
                            UpdateContactsService.startUpdate(context);
                        }
                    }
                }
            }

            @Override
            public void onFailure(final Call call, final Throwable t) {

            }
        });

        // The badge refresh starts right after the request is queued, before any response arrives.
        UpdateBadgeIconCount.startUpdateBadgeIcon(context);
    }

    public static void addMember(Context context, String convId, String phoneNumber, Callback<Conversation> callback) {
        if (context == null || convId == null || phoneNumber == null) {
            UpdateBadgeIconCount.startUpdateBadgeIcon(context);
            return;
        }

        // The number is sent in E.164 form. The caller's callback handles the response, and the
        // badge refresh runs right away.
        final String newMemberPhoneNumber = PhoneUtils.getE164FormattedNumber( context, phoneNumber );
        Call<Conversation> call = TrumpitRestClient.getInstance(context).addConversationMember( OperationUtils.commonParams(context), Long.parseLong(convId), newMemberPhoneNumber);
        call.enqueue(callback);

        UpdateBadgeIconCount.startUpdateBadgeIcon(context);
    }

    /**
     * Add each phone number as a member of the conversation
     * @param context
     * @param convId
     * @param phoneNumbers - string array of phone numbers
     */
    public static void addMembers( final Context context, final String convId, final String[] phoneNumbers ) {
        // Sends one request per number, each with its own callback, so responses can arrive in any
        // order.
        for (String phoneNumber : phoneNumbers) {
            addMember(context, convId, phoneNumber, new Callback<Conversation>() {
                @Override
                public void onResponse(Call call, Response response) {
                    if (call.isExecuted()) {
                        if (response.isSuccessful()) {
                            final Conversation conv = (Conversation) response.body();
                            final ContentValues cvConversation = conv.toContentValues();
                            final ContentResolver cr = context.getContentResolver();
                            // The local conversation row is overwritten with the server's returned
                            // values, matched on SERVER_ID.
                            cr.update(Dbconversation.CONTENT_URI, cvConversation,
                                    Columns.SERVER_ID.getName() + " =? ", new String[]{conv.getId()});

                            String newMemberPhoneNumber = PhoneUtils.getE164FormattedNumber( context, phoneNumber );
                            List<String> members = conv.getMembers();
                            // A member row is inserted only when the server's returned member list
                            // contains the normalized number.
                            if (members.contains(newMemberPhoneNumber)) {
                                // Insert conversation member into database
                                final ContentValues cvConvMembers = new ContentValues();
                                cvConvMembers.put(DbConversationMembers.Columns.CONVERSATION_ID.getName(), conv.getId());
                                cvConvMembers.put(DbConversationMembers.Columns.PHONE_NUMBER.getName(), newMemberPhoneNumber);
                                cr.insert(DbConversationMembers.CONTENT_URI, cvConvMembers);
                            }
                            // Every successful response posts the total count of requested
                            // numbers. With three numbers there can be three events, each carrying
                            // 3. A failure posts -1 instead.
                            EventBus.getDefault().post( new RequestMessageListEvent( phoneNumbers.length ));
                        }
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    Log.e(TAG, "failed to add contact to conversation members. " + t.getMessage());
                    EventBus.getDefault().post( new RequestMessageListEvent( -1 ));
                }
            });
        }
    }

    /**
     * Update local database with server's version of conversation entry
     *
     * @param context
     * @param conv
     */
    public static void updateConversationDb(Context context, Conversation conv) {

        // Replaces local state with the server's. The conversation row is updated, every member
        // row for the id is deleted, and the rows are then rebuilt from conv's member list, so
        // stale members disappear.
        final ContentValues cv = conv.toContentValues();
        context.getContentResolver().update(Dbconversation.CONTENT_URI, cv,
            Columns.SERVER_ID.getName() + " =? ",
            new String[]{conv.getId()});

        List<String> members = conv.getMembers();

        int rows_removed = context.getContentResolver().delete(DbConversationMembers.CONTENT_URI,
            DbConversationMembers.Columns.CONVERSATION_ID.getName() + " =? ",
            new String[]{conv.getId()});

        Log.v(TAG, "Deleted members: " + rows_removed);

        ContentValues cvMember = new ContentValues();
        ContentResolver cr = context.getContentResolver();

        // Add members back in
        for (String m : members) {
            // One ContentValues is reused, and both keys are overwritten on each pass, so each
            // insert carries only the current number.
            String newMemberPhoneNumber = PhoneUtils.getE164FormattedNumber(context, m);
            cvMember.put(DbConversationMembers.Columns.CONVERSATION_ID.getName(), conv.getId());
            cvMember.put(DbConversationMembers.Columns.PHONE_NUMBER.getName(), newMemberPhoneNumber);
            cr.insert(DbConversationMembers.CONTENT_URI, cvMember);
        }

        Log.v(TAG, "Added members: " + members.size());

        // Posts a count of 1 so listeners reload the message list.
        EventBus.getDefault().post( new RequestMessageListEvent( 1 ));
    }

    public static void addMembers2(Context context, String conv_id, String[] phone_numbers) {
        // Null or empty input only refreshes the badge and returns.
        if (context == null || conv_id == null || phone_numbers == null || phone_numbers.length <= 0) {
            UpdateBadgeIconCount.startUpdateBadgeIcon(context);
            return;
        }

        StringBuilder sb = new StringBuilder();

        // Builds one comma-joined list with no trailing comma. For example, [a, b, c] becomes
        // "a,b,c" after each number is normalized.
        for ( int i= 0; i < phone_numbers.length; i++) {
            sb.append(PhoneUtils.getE164FormattedNumber(context, phone_numbers[i]));
            if (i != phone_numbers.length - 1) sb.append(",");
        }

        // Post bulk membership method
        String members_csv = sb.toString();
        Call call = TrumpitRestClient.getInstance(context).addConversationMembers(OperationUtils.commonParams(context), conv_id, members_csv);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {

                if (call.isExecuted()) {
                    if (response.isSuccessful()) {
                        try {
                            ArrayList<ContentProviderOperation> cpos = new ArrayList<ContentProviderOperation>();
                            // Local rows are built from the requested numbers, not from the
                            // response body, after any successful response.
                            for (String number: phone_numbers) {
                                number = PhoneUtils.getE164FormattedNumber(context, number);
                                ContentValues cv = new ContentValues();
                                cv.put(DbConversationMembers.Columns.CONVERSATION_ID.getName(), conv_id);
                                cv.put(DbConversationMembers.Columns.PHONE_NUMBER.getName(), number);
                                ContentProviderOperation cpo = ContentProviderOperation.newInsert(DbConversationMembers.CONTENT_URI).withValues(cv).build();
                                cpos.add(cpo);
                            }
                            // The inserts go through applyBatch with the provider authority. A
                            // RemoteException or OperationApplicationException is only logged.
                            context.getContentResolver()
                                .applyBatch("com.elberen.walle.provider.WalleProvider", cpos);
                        } catch (RemoteException | OperationApplicationException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Log.e(TAG, "failed to add contact to conversation members. " + t.getMessage());
                EventBus.getDefault().post( new RequestMessageListEvent( -1 ));
            }
        });
        // As in addMember, the badge refresh runs right after queuing, independent of the
        // response.
        UpdateBadgeIconCount.startUpdateBadgeIcon(context);
    }
}
