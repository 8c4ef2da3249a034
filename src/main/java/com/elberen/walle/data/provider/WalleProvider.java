/*
 * Serves one SQLite database of friends, conversations, conversation members, messages, likes,
 * message sets, stickers, friend requests and categories through Android's content-provider
 * interface. Each incoming URI is matched to a UriType constant, and a URI that matches no pattern
 * throws IllegalArgumentException before the database is touched. The matched constant supplies
 * the table name and MIME type, and insert, query, update and delete branch on it; for id-suffixed
 * URIs they add an extra "_id = ?" clause. A few URIs don't map to a single table, so query builds
 * joined or grouped SQL for them by hand. All calls share one lazily opened database handle, and
 * each write ends by notifying content observers, including dependent URIs whose joined results
 * also change.
 */
package com.elberen.walle.data.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.elberen.walle.data.provider.tables.DbCategories;
import com.elberen.walle.data.provider.tables.DbFriendRequests;
import com.elberen.walle.data.provider.tables.DbStickers;
import com.elberen.walle.data.provider.util.ColumnMetadata;

import java.util.ArrayList;

public final class WalleProvider extends ContentProvider {

    private static final boolean ACTIVATE_ALL_LOGS = false;

    private static final String LOG_TAG = WalleProvider.class.getSimpleName();
    private static final String TAG = WalleProvider.class.getSimpleName();

    private static final Uri INTEGRITY_URI = Uri.parse("content://" + WalleProvider.AUTHORITY + "/integrityCheck");

    protected static final String DATABASE_NAME = "WalleProvider.db";
    /**
     * Raising this number makes SQLiteOpenHelper call DatabaseHelper.onUpgrade with the stored and
     * new numbers the next time the database is opened.
     */
    public static final int DATABASE_VERSION = 20;
    public static final String AUTHORITY = "com.elberen.walle.provider.WalleProvider";

    /**
     * Match codes are UriType ordinals, and unregistered URIs return NO_MATCH (-1). This field
     * must stay declared above the static block: that block triggers the UriType constructors,
     * which call addURI on it, and a later declaration would leave it null at that moment.
     */
    private static final UriMatcher sUriMatcher  = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Initializing the enum registers every path with the matcher
        UriType.values();
    }

    /**
     * Context used by update and its notifications. Once it is set, whether through
     * update(Context, ...) or the first plain update, every later update call keeps using it.
     */
    private Context mContext;

    /**
     * Each constant registers its path pattern with sUriMatcher in its constructor, using its own
     * ordinal as the match code. It also carries the table the operations target and the MIME type
     * that getType reports. The '#' wildcard matches only digits, so 'dbconversation/messages' and
     * 'dbConversationMembers/aggregated' don't collide with the id patterns. Adding or reordering
     * constants keeps codes consistent, because registration and lookup both use the same
     * ordinals.
     */
    private enum UriType {
        DBDB_FRIENDS("dbFriends", "dbFriends", "vnd.android.cursor.dir/walle-dbdbfriends"),
        DBDB_FRIENDS_ID("dbFriends/#", "dbFriends", "vnd.android.cursor.item/walle-dbdbfriends"),

        /**
         * Query joins each conversation with its newest visible image message. Insert, update,
         * delete and bulkInsert all write to the plain dbconversation table.
         */
        DBCONVERSATION_MESSAGES("dbconversation/messages", "dbconversation", "vnd.android.cursor.dir/walle-dbconversation"),

        DBCONVERSATION("dbconversation", "dbconversation", "vnd.android.cursor.dir/walle-dbconversation"),
        DBCONVERSATION_ID("dbconversation/#", "dbconversation", "vnd.android.cursor.item/walle-dbconversation"),

        DBCONVERSATION_USERS("dbConversationMembers", "dbConversationMembers", "vnd.android.cursor.dir/walle-dbconversationusers"),
        /**
         * Only query handles this URI, grouping member rows by conversation. Delete and update
         * return -1 for it, while insert and bulkInsert throw.
         */
        DBCONVERSATION_USERS_AGGREGATED("dbConversationMembers/aggregated", "dbConversationMembers", "vnd.android.cursor.dir/walle-dbconversationusers"),
        DBCONVERSATION_USERS_ID("dbConversationMembers/#", "dbConversationMembers", "vnd.android.cursor.item/walle-dbconversationusers"),

        DBMESSAGES("dbmessages", "dbmessages", "vnd.android.cursor.dir/walle-dbmessages"),
        DBMESSAGES_ID("dbmessages/#", "dbmessages", "vnd.android.cursor.item/walle-dbmessages"),

        /**
         * Only query handles this URI, listing messages grouped by image URL. Delete and update
         * return -1 for it, while insert and bulkInsert throw.
         */
        DBMESSAGESIMAGES("images", "dbmessages", "vnd.android.cursor.dir/walle-dbmessages"),

        DBMESSAGELIKES("dbmessagelike", "dbmessagelike", "vnd.android.cursor.dir/walle-dbmessagelike"),
        DBMESSAGELIKES_ID("dbmessagelike/#", "dbmessagelike", "vnd.android.cursor.item/walle-dbmessagelike"),

        DBMESSAGESETS("dbmessagesets", "dbmessagesets", "vnd.android.cursor.dir/walle-dbmessageset"),
        DBMESSAGESETS_ID("dbmessagesets/#", "dbmessagesets", "vnd.android.cursor.item/walle-dbmessageset"),

        DBSTICKERS("dbstickers", "dbstickers", "vnd.android.cursor.dir/walle-dbsticker"),
        DBSTICKERS_ID("dbstickers/#", "dbstickers", "vnd.android.cursor.item/walle-dbsticker"),

        DBFRIENDREQUESTS("dbfriendrequests", "dbfriendrequests", "vnd.android.cursor.dir/walle-dbfriendrequest"),
        DBFRIENDREQUESTS_ID("dbfriendrequests/#", "dbfriendrequests", "vnd.android.cursor.item/walle-dbfriendrequest"),

        DBCATEGORIES("dbcategories", "dbcategories", "vnd.android.cursor.dir/walle-dbcategories"),
        DBCATEGORIES_ID("dbcategories/#", "dbcategories", "vnd.android.cursor.item/walle-dbcategories"),

        /**
         * Query runs the caller's selection string as the entire SQL statement. No table is used,
         * and the other operations don't handle this URI.
         */
        RAW_QUERY("rawQuery", "rawQuery", "rawQuery");

        private final String mTableName;
        private final String mType;

        UriType(String matchPath, String tableName, String type) {
            this.mTableName = tableName;
            this.mType = type;
            WalleProvider.sUriMatcher.addURI(AUTHORITY, matchPath, ordinal());
        }

        String getTableName() {
            return this.mTableName;
        }

        String getType() {
            return this.mType;
        }
    }

    /**
     * Shared handle opened by getDatabase, which reopens it if it has been closed.
     */
    private SQLiteDatabase mDatabase;

    /**
     * Matches the URI against the registered path patterns.
     *
     * @return the UriType whose ordinal is the match code.
     * @throws IllegalArgumentException if no path pattern matches the URI.
     */
    private static UriType matchUri(Uri uri) {
        final int match = sUriMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // getEnumConstants lists constants in declaration order, which is the order of ordinal().
        // The match code therefore indexes straight to the constant that registered the path.
        return UriType.class.getEnumConstants()[match];
    }

    /**
     * Synchronized so two threads arriving together don't each open a helper. On the first call,
     * or the first call after the handle is closed, getWritableDatabase creates the file or runs
     * onCreate or onUpgrade as needed. The context argument is used only when a new helper is
     * built.
     */
    public synchronized SQLiteDatabase getDatabase(Context context){
        if(mDatabase == null || !mDatabase.isOpen()) {
            final DatabaseHelper helper = new DatabaseHelper(context, DATABASE_NAME);
            if (null != helper) {
                mDatabase = helper.getWritableDatabase();
                if (null != mDatabase) {
                    mDatabase.setLockingEnabled(true);
                }
            } else {
                Log.e(LOG_TAG, "DatabaseHelper == null");
            }
        }
        return mDatabase;
    }

    /**
     * Deletes rows from the URI's table. For id URIs the id is path segment 1; for example,
     * 'dbmessages/42' deletes where _id = 42 and any given selection also holds. URIs without a
     * table of their own (aggregated, images, rawQuery) return -1 without touching the database,
     * but observers are still notified.
     */
    @Override
    public int delete(final Uri uri, String selection, String[] selectionArgs) {
        final UriType uriType = matchUri(uri);
        final Context context = getContext();
        final SQLiteDatabase database = getDatabase(context);
        int updateCount;
        switch (uriType) {
            case DBDB_FRIENDS:
            case DBCONVERSATION:
            case DBCONVERSATION_MESSAGES:
            case DBCONVERSATION_USERS:
            case DBMESSAGES:
            case DBMESSAGELIKES:
            case DBMESSAGESETS:
            case DBSTICKERS:
            case DBFRIENDREQUESTS:
            case DBCATEGORIES:
                updateCount = database.delete(uriType.getTableName(), selection, selectionArgs);
                break;

            case DBDB_FRIENDS_ID:
            case DBCONVERSATION_ID:
            case DBCONVERSATION_USERS_ID:
            case DBMESSAGES_ID:
            case DBMESSAGELIKES_ID:
            case DBMESSAGESETS_ID:
            case DBSTICKERS_ID:
            case DBFRIENDREQUESTS_ID:
            case DBCATEGORIES_ID:
                final String id = uri.getPathSegments().get(1);
                updateCount = database.delete(uriType.getTableName(), whereWithId(selection), addIdToSelectionArgs(id, selectionArgs));
                break;
            default:
                updateCount = -1;
                break;
        }
        notifyChanged(getContext(), uri);

        // A change to member rows also notifies both conversation URIs, so observers of those
        // lists requery.
        if(uriType == UriType.DBCONVERSATION_USERS){
            notifyChanged(getContext(), WalleContent.Dbconversation.CONTENT_URI);
            notifyChanged(getContext(), WalleContent.Dbconversation.CONTENT_URI_WITH_MESSAGES);
        }

        return updateCount;
    }

    @Override
    public String getType(Uri uri) {
        return matchUri(uri).getType();
    }

    /**
     * Inserts one row and returns the URI with the new row id appended, or null when SQLite
     * reports -1. The 'foo' argument is SQLiteDatabase's nullColumnHack, which comes into play
     * only when values is empty.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final UriType uriType = matchUri(uri);
        final Context context = getContext();
        final SQLiteDatabase database = getDatabase(context);
        long rowId;
        switch (uriType) {
            case DBDB_FRIENDS:
            case DBCONVERSATION:
            case DBCONVERSATION_MESSAGES:
            case DBCONVERSATION_USERS:
            case DBMESSAGES:
            case DBMESSAGELIKES:
            case DBMESSAGESETS:
            case DBFRIENDREQUESTS:
                rowId = database.insert(uriType.getTableName(), "foo", values);
                break;

            // replace runs INSERT OR REPLACE, so a sticker or category that clashes on a unique or
            // primary key overwrites the stored row instead of failing.
            case DBSTICKERS:
            case DBCATEGORIES:
                rowId = database.replace(uriType.getTableName(), "foo", values);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        notifyChanged(getContext(), uri);

        if(uriType == UriType.DBCONVERSATION_USERS){
            notifyChanged(getContext(), WalleContent.Dbconversation.CONTENT_URI);
            notifyChanged(getContext(), WalleContent.Dbconversation.CONTENT_URI_WITH_MESSAGES);
        }

        return rowId == -1 ? null : ContentUris.withAppendedId(uri, rowId);
    }

    /**
     * Runs all operations inside one transaction and passes the results array to each apply call,
     * so later operations can back-reference ids produced by earlier ones. An
     * OperationApplicationException is only logged: that slot in the results stays null, the loop
     * goes on, and the transaction is still marked successful. Any other exception skips
     * setTransactionSuccessful, so endTransaction in finally rolls back.
     */
    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = getDatabase(getContext());
        db.beginTransaction();
        try {
            final int length = operations.size();
            ContentProviderResult[] res;
            res = new ContentProviderResult[length];
            for (int i = 0; i < length; i++) {
                try {
                    res[i] = operations.get(i).apply(this, res, i);
                } catch (final OperationApplicationException ex) {
                    Log.d(TAG, "Error in operation", ex);
                }
                // yieldIfContendedSafely may commit the work done so far and start a new
                // transaction to let other threads reach the database. Operations finished before
                // a yield can therefore persist even if a later one throws.
                db.yieldIfContendedSafely();
            }

            db.setTransactionSuccessful();
            return res;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts all values in one transaction with a single precompiled INSERT statement from the
     * table's helper class, so the SQL is compiled once rather than once per row. The returned
     * count is values.length, not a count reported by SQLite; an empty array commits nothing and
     * returns 0. An exception mid-loop leaves the transaction unmarked, so every row of the call
     * is rolled back and the exception propagates without any notification.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final UriType uriType = matchUri(uri);
        final Context context = getContext();
        int insertCount;
        final SQLiteDatabase database = getDatabase(context);

        database.beginTransaction();
        try {
            switch (uriType) {
                case DBDB_FRIENDS:
                    final SQLiteStatement insertStmtDbfriends = database.compileStatement(WalleContent.DbFriends.getBulkInsertString());
                    // clearBindings after each execute drops the previous row's values, so a
                    // column that the next row's binding leaves unset doesn't carry over the last
                    // value.
                    for (ContentValues value : values) {
                        WalleContent.DbFriends.bindValuesInBulkInsert(insertStmtDbfriends, value);
                        insertStmtDbfriends.execute();
                        insertStmtDbfriends.clearBindings();
                    }
                    insertStmtDbfriends.close();
                    // Marked successful only after every row has executed; endTransaction in
                    // finally then commits it.
                    database.setTransactionSuccessful();
                    insertCount = values.length;
                    break;

                // Bulk inserts for the message-conversation URI go into dbconversation, using that
                // table's statement.
                case DBCONVERSATION_MESSAGES:
                    final SQLiteStatement insertStmtDbconversation = database.compileStatement(WalleContent.Dbconversation.getBulkInsertString());
                    for (ContentValues value : values) {
                        WalleContent.Dbconversation.bindValuesInBulkInsert(insertStmtDbconversation, value);
                        insertStmtDbconversation.execute();
                        insertStmtDbconversation.clearBindings();
                    }
                    insertStmtDbconversation.close();
                    database.setTransactionSuccessful();
                    insertCount = values.length;
                    break;

                case DBCONVERSATION_USERS:
                    final SQLiteStatement insertStmtDbconversationmembers = database.compileStatement(WalleContent.DbConversationMembers.getBulkInsertString());
                    for (ContentValues value : values) {
                        WalleContent.DbConversationMembers.bindValuesInBulkInsert(insertStmtDbconversationmembers, value);
                        insertStmtDbconversationmembers.execute();
                        insertStmtDbconversationmembers.clearBindings();
                    }
                    insertStmtDbconversationmembers.close();
                    database.setTransactionSuccessful();
                    insertCount = values.length;
                    break;

                case DBMESSAGES:
                    final SQLiteStatement insertStmtDbmessages = database.compileStatement(WalleContent.Dbmessages.getBulkInsertString());
                    for (ContentValues value : values) {
                        WalleContent.Dbmessages.bindValuesInBulkInsert(insertStmtDbmessages, value);
                        insertStmtDbmessages.execute();
                        insertStmtDbmessages.clearBindings();
                    }
                    insertStmtDbmessages.close();
                    database.setTransactionSuccessful();
                    insertCount = values.length;
                    break;

                case DBMESSAGELIKES:
                    final SQLiteStatement insertStmtDbmessagelikes = database.compileStatement(WalleContent.DbMessageLikes.getBulkInsertString());
                    for (ContentValues value : values) {
                        WalleContent.DbMessageLikes.bindValuesInBulkInsert(insertStmtDbmessagelikes, value);
                        insertStmtDbmessagelikes.execute();
                        insertStmtDbmessagelikes.clearBindings();
                    }
                    insertStmtDbmessagelikes.close();
                    database.setTransactionSuccessful();
                    insertCount = values.length;
                    break;

                case DBMESSAGESETS:
                    final SQLiteStatement insertStmtDbmessageset = database.compileStatement(WalleContent.DbMessageSets.getBulkInsertString());
                    for (ContentValues value : values) {
                        WalleContent.DbMessageSets.bindValuesInBulkInsert(insertStmtDbmessageset, value);
                        insertStmtDbmessageset.execute();
                        insertStmtDbmessageset.clearBindings();
                    }
                    insertStmtDbmessageset.close();
                    database.setTransactionSuccessful();
                    insertCount = values.length;
                    break;

                case DBSTICKERS:
                    final SQLiteStatement insertStmtDbSticker = database.compileStatement(DbStickers.getBulkInsertString());
                    for (ContentValues value : values) {
                        DbStickers.bindValuesInBulkInsert(insertStmtDbSticker, value);
                        insertStmtDbSticker.execute();
                        insertStmtDbSticker.clearBindings();
                    }
                    insertStmtDbSticker.close();
                    database.setTransactionSuccessful();
                    insertCount = values.length;
                    break;

                case DBFRIENDREQUESTS:
                    final SQLiteStatement insertStmtDbfriendrequests = database.compileStatement(DbFriendRequests.getBulkInsertString());
                    for (ContentValues value : values) {
                        DbFriendRequests.bindValuesInBulkInsert(insertStmtDbfriendrequests, value);
                        insertStmtDbfriendrequests.execute();
                        insertStmtDbfriendrequests.clearBindings();
                    }
                    insertStmtDbfriendrequests.close();
                    database.setTransactionSuccessful();
                    insertCount = values.length;
                    break;

                case DBCATEGORIES:
                    final SQLiteStatement insertStmtDbCategories = database.compileStatement(DbCategories.getBulkInsertString());
                    for (ContentValues value : values) {
                        DbCategories.bindValuesInBulkInsert(insertStmtDbCategories, value);
                        insertStmtDbCategories.execute();
                        insertStmtDbCategories.clearBindings();
                    }
                    insertStmtDbCategories.close();
                    database.setTransactionSuccessful();
                    insertCount = values.length;
                    break;

                // An unsupported URI throws inside the try, so the open transaction ends without
                // success before the exception leaves the method.
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } finally {
            database.endTransaction();
        }
        notifyChanged(getContext(), uri);

        return insertCount;
    }

    /**
     * Returns at once; the database is opened later, on the first call that reaches getDatabase.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Builds a cursor for the matched URI and registers it for change notifications on that URI.
     * Plain table URIs go through SQLiteDatabase.query, and id URIs add the _id clause. The
     * remaining types build SQL by hand and pass selectionArgs to rawQuery, so the '?'
     * placeholders in the caller's selection must line up with those args in order.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final UriType uriType = matchUri(uri);
        Cursor cursor = null;
        final Context context = getContext();
        final SQLiteDatabase database = getDatabase(context);
        switch (uriType) {
            case RAW_QUERY: {
                // The selection is run as the full SQL text and no arguments are bound;
                // projection, selectionArgs and sortOrder are ignored.
                cursor = database.rawQuery(selection, null);
                break;
            }

            case DBDB_FRIENDS:
            case DBCONVERSATION:
            case DBCONVERSATION_USERS:
            case DBMESSAGES:
            case DBMESSAGELIKES:
            case DBMESSAGESETS:
            case DBSTICKERS:
            case DBFRIENDREQUESTS:
            case DBCATEGORIES:
                cursor = database.query(uriType.getTableName(), projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case DBDB_FRIENDS_ID:
            case DBCONVERSATION_ID:
            case DBCONVERSATION_USERS_ID:
            case DBMESSAGES_ID:
            case DBMESSAGELIKES_ID:
            case DBMESSAGESETS_ID:
            case DBSTICKERS_ID:
            case DBFRIENDREQUESTS_ID:
            case DBCATEGORIES_ID:
                final String id = uri.getPathSegments().get(1);
                cursor = database.query(uriType.getTableName(), projection, whereWithId(selection), addIdToSelectionArgs(id, selectionArgs),
                        null, null, sortOrder);
                break;

            case DBCONVERSATION_USERS_AGGREGATED:
                // Yields one row per conversation_id, with a members column holding that
                // conversation's phone numbers joined by commas. For example, numbers A and B in
                // conversation 7 give (7, 'A,B'). projection is ignored.
                String querySqlConvMembers = "SELECT conversation_id, group_concat(phone_number)"
                        + " AS members FROM dbConversationMembers ";
                // The selection becomes the WHERE clause, so it filters member rows before they
                // are grouped.
                if (null != selection && selection.length() > 0) {
                    querySqlConvMembers += "WHERE " + selection + " ";
                }

                querySqlConvMembers += "GROUP BY conversation_id";
                if (null != sortOrder && sortOrder.length() > 0) {
                    querySqlConvMembers += " ORDER BY " + sortOrder;
                }

                cursor = database.rawQuery(querySqlConvMembers, selectionArgs);

                break;

            // Returns one row per distinct imageUrl, so repeated images collapse into one row.
            // ifnull gives each message without an imageUrl its own random 32-character hex key,
            // which keeps those rows separate under GROUP BY unq_url. The self-join adds the _id,
            // createdTime and isUnread of an image or video message with the same imageUrl; within
            // a group, SQLite chooses which joined row supplies these values.
            case DBMESSAGESIMAGES: {
                String query = "SELECT "
                    + "dbmessages.*, "
                    + "ifnull(dbmessages.imageUrl, lower(hex(randomblob(16)))) AS unq_url, "
                    + "first_message._id AS first_id, "
                    + "first_message.createdTime AS first_created_time, "
                    + "first_message.isUnread AS first_is_unread "
                    + "FROM dbmessages LEFT OUTER JOIN dbmessages AS first_message ON (dbmessages.imageUrl = first_message.imageUrl AND (first_message.type = 'image' OR first_message.type = 'video')) ";
                // Column names in selection and sortOrder get a 'dbmessages.' prefix, because both
                // sides of the self-join have the same columns and bare names would be ambiguous.
                if(selection != null){
                    query += "WHERE " + appendPrefixToColumns(selection, "dbmessages", WalleContent.Dbmessages.Columns.class)+ " ";
                }
                query +="GROUP BY unq_url";
                if(sortOrder != null){
                    query += " ORDER BY " + appendPrefixToColumns(sortOrder, "dbmessages", WalleContent.Dbmessages.Columns.class);
                }

                cursor = database.rawQuery(query, selectionArgs);

                break;
            }

            // The anti-join keeps, for each conversation, only the message m1 that no visible
            // image message m2 of the same conversation beats by a later modifiedTime, or by a
            // larger _id when modifiedTime is equal. For example, given visible image messages
            // (modifiedTime 5, _id 1) and (5, _id 2), the first finds a matching m2, so only _id 2
            // survives. Conversations without such a message drop out, because the first join is
            // inner.
            case DBCONVERSATION_MESSAGES: {
                // Each conversation joined with its latest visible message that has an image
                String query = "SELECT c1.*," + " m1.*"
                        + " FROM "
                        + "dbconversation c1 "
                        + "JOIN dbmessages m1 "
                        + "ON c1." + "server_id" + " = m1." + "conversationId" + " "
                        + "LEFT OUTER JOIN dbmessages m2 "
                        + "ON "
                        + "("
                            + "c1." + "server_id" + " = m2." + "conversationId" + " AND "
                            + "m2.isHidden=0 AND (m2.imageLocalUri IS NOT NULL OR m2.imageUrl IS NOT NULL) AND "

                                + "("
                            + "m1." + "modifiedTime" + " < m2." + "modifiedTime" + " OR " + "m1.modifiedTime" + " = m2." + "modifiedTime" + " AND " + "m1._id" + " < m2._id"
                            + ")"

                        + ") "
                        + "WHERE " + "m2._id" + " IS NULL"
                        + " AND"
                        + "(" + "m1.isHidden" + "=0" + " AND"
                        + " (" + "m1.imageLocalUri" + " IS NOT NULL"
                        + " OR " + "m1.imageUrl" + " IS NOT NULL"
                        + ")"
                        + ")";
                // Caller filters are ANDed after the built-in conditions, with column names
                // prefixed by 'm1.', so they restrict the chosen message rather than m2.
                if (null != selection && selection.length() > 0) {
                    query += " AND (" + appendPrefixToColumns(selection, "m1", WalleContent.Dbmessages.Columns.class) + ")";
                }
                // Without a sortOrder, conversations come back with the most recently modified
                // message first.
                query += " ORDER BY " + ((null != sortOrder && sortOrder.length() > 0)
                        ? appendPrefixToColumns(sortOrder, "m1", WalleContent.Dbmessages.Columns.class)
                        : "m1.modifiedTime" + " DESC");

                cursor = database.rawQuery(query, selectionArgs);
                break;
            }
            default:
                break;

        }

        // The cursor watches the request URI, so notifyChanged on that same URI prompts its
        // observers to requery. Registration is skipped when no cursor was built.
        if (null != cursor && !isTemporary()) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    /**
     * Qualifies bare column names with a table alias. It replaces each column name that starts at
     * a word boundary with 'prefix.name'; for example, if the enum has isUnread and type,
     * 'isUnread = ? AND type = ?' with prefix 'm1' becomes 'm1.isUnread = ? AND m1.type = ?'. The
     * constants of columnsEnum must implement ColumnMetadata, or the cast throws
     * ClassCastException.
     */
    private <E extends Enum<E>> String appendPrefixToColumns(String selection, String prefix, Class<E> columnsEnum) {
        for(Enum<E> column : columnsEnum.getEnumConstants()) {
            String columnName = ((ColumnMetadata) column).getName();
            selection = selection.replaceAll("\\b" + columnName, prefix + "." + columnName);
        }

        return selection;
    }



    /**
     * Opens the DATABASE_NAME file at DATABASE_VERSION and hands schema creation and migration to
     * each table's helper class.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Create a helper object to create, open, and/or manage a database.
         * This method always returns very quickly. The database is not actually
         * created or opened until one of {@link #getWritableDatabase} or
         * {@link #getReadableDatabase} is called.
         *
         * @param context
         *            to use to open or create the database
         * @param name
         *            of the database file, or null for an in-memory database
         */
        DatabaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // Runs only when the database file doesn't exist yet. A table missing from this list
            // is never created on a fresh install, even if onUpgrade handles it.
            Log.d(LOG_TAG, "Creating WalleProvider database");
            WalleContent.DbFriends.createTable(database);
            WalleContent.Dbconversation.createTable(database);
            WalleContent.DbConversationMembers.createTable(database);
            WalleContent.Dbmessages.createTable(database);
            WalleContent.DbMessageLikes.createTable(database);
            WalleContent.DbMessageSets.createTable(database);
            DbStickers.createTable(database);
            DbFriendRequests.createTable(database);
            DbCategories.createTable(database);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Each table helper receives both version numbers and decides for itself which steps
            // to apply. SQLiteOpenHelper calls this inside a transaction when the stored version
            // is lower than DATABASE_VERSION.
            WalleContent.DbFriends.upgradeTable(database, oldVersion, newVersion);
            WalleContent.Dbconversation.upgradeTable(database, oldVersion, newVersion);
            WalleContent.DbConversationMembers.upgradeTable(database, oldVersion, newVersion);
            WalleContent.Dbmessages.upgradeTable(database, oldVersion, newVersion);
            WalleContent.DbMessageLikes.upgradeTable(database, oldVersion, newVersion);
            WalleContent.DbMessageSets.upgradeTable(database, oldVersion, newVersion);
            DbStickers.upgradeTable(database, oldVersion, newVersion);
            DbFriendRequests.upgradeTable(database, oldVersion, newVersion);
            DbCategories.upgradeTable(database, oldVersion, newVersion);
        }
    }

    /**
     * Notifies observers of the given URI. A change on the messages table URI also notifies the
     * conversation-with-messages URI, since that query joins dbmessages. Only exact equality
     * counts, so a message id URI such as one ending in '/42' doesn't trigger the extra
     * conversation notification.
     */
    private void notifyChanged(Context context, Uri uri){
        Log.v(TAG, "Notify changed: " + uri.toString());

        if(WalleContent.Dbconversation.CONTENT_URI_WITH_MESSAGES.equals(uri)){
            Log.d(TAG, "ConversationUri");
        }else if(WalleContent.Dbmessages.CONTENT_URI.equals(uri)){
            Log.d(TAG, "MessagesUri");
            context.getContentResolver().notifyChange(WalleContent.Dbconversation.CONTENT_URI_WITH_MESSAGES, null);
        }

        context.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Append {@link BaseColumns#_ID} = ? to selection statement.
     */
    private String whereWithId(String selection) {
        final StringBuilder sb = new StringBuilder(256);
        sb.append(BaseColumns._ID);
        sb.append(" = ?");
        // The caller's selection is parenthesised so an OR inside it can't escape the id
        // restriction. For example, 'a=1 OR b=2' becomes '_id = ? AND (a=1 OR b=2)'.
        if (selection != null) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        return sb.toString();
    }

    /**
     * Puts the id first because whereWithId places '_id = ?' before the caller's selection. For
     * example, id '42' with args ['0'] gives ['42', '0'] for '_id = ? AND (isHidden=?)', and a
     * null args array yields just [id].
     */
    private String[] addIdToSelectionArgs(String id, String[] selectionArgs) {
        if (selectionArgs == null) {
            return new String[] {
                    id
            };
        } else {
            final int newLength = selectionArgs.length + 1;
            final String[] newSelectionArgs = new String[newLength];
            newSelectionArgs[0] = id;
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
            return newSelectionArgs;
        }
    }

    /**
     * Overload for callers that hold the provider object directly. It stores the context in
     * mContext, which then supplies the database handle and notifications for this update and
     * every later one.
     */
    public int update(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs){
        mContext = context;
        return this.update(uri, values, selection, selectionArgs);
    }

    /**
     * Updates rows in the URI's table, handling id URIs the same way delete does. URIs without a
     * table of their own return -1 and still notify. getContext() fills mContext only while it is
     * still null.
     */
    @Override
    public int update(final Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final UriType uriType = matchUri(uri);
        int updateCount;
        if (mContext == null) {
            mContext = getContext();
        }
        final SQLiteDatabase database = getDatabase(mContext);
        switch (uriType) {
            case DBDB_FRIENDS:
            case DBCONVERSATION:
            case DBCONVERSATION_MESSAGES:
            case DBCONVERSATION_USERS:
            case DBMESSAGES:
            case DBMESSAGELIKES:
            case DBMESSAGESETS:
            case DBSTICKERS:
            case DBFRIENDREQUESTS:
            case DBCATEGORIES:
                updateCount = database.update(uriType.getTableName(), values, selection, selectionArgs);
                break;

            case DBDB_FRIENDS_ID:
            case DBCONVERSATION_ID:
            case DBCONVERSATION_USERS_ID:
            case DBMESSAGES_ID:
            case DBMESSAGELIKES_ID:
            case DBMESSAGESETS_ID:
            case DBSTICKERS_ID:
            case DBFRIENDREQUESTS_ID:
            case DBCATEGORIES_ID:
                final String id = uri.getPathSegments().get(1);
                updateCount = database.update(uriType.getTableName(), values, whereWithId(selection), addIdToSelectionArgs(id, selectionArgs));
                break;

            default:
                updateCount = -1;
                break;
        }

        notifyChanged(mContext, uri);

        if(uriType == UriType.DBCONVERSATION_USERS){
            notifyChanged(mContext, WalleContent.Dbconversation.CONTENT_URI);
            notifyChanged(mContext, WalleContent.Dbconversation.CONTENT_URI_WITH_MESSAGES);
        }

        return updateCount;
    }


}
