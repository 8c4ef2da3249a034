/*
 * Defines the SQLite schema and content URIs for six tables, each held in a nested class that has
 * only static members. Every nested class pairs a Columns enum, which gives each column's stored
 * name and SQL type, with createTable, which builds the table from those names and types, and
 * upgradeTable, which brings an older table up to date by comparing previousVersion against fixed
 * thresholds. For bulk loads, getBulkInsertString returns an INSERT with positional placeholders
 * and bindValuesInBulkInsert fills them from a ContentValues; the two must list columns in the
 * same order. The URI, MIME type and PROJECTION constants give callers each table's path, content
 * types and default column list.
 */
package com.elberen.walle.data.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.elberen.walle.data.provider.util.ColumnMetadata;

import java.util.HashMap;

/**
 * Abstract base for the table classes below; it holds no instance state, and the protected
 * constructor lets only subclasses and this package use it.
 */
public abstract class WalleContent {
    /**
     * Root URI for every table. Each nested CONTENT_URI is this string plus a path segment, so the
     * messages table lives at the root plus "/dbmessages".
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.elberen.walle.provider.WalleProvider");
    /**
     * Tag "WalleContent". The Dbmessages and Dbconversation upgrade steps log with this tag
     * through Log.d instead of their own LOG_TAG.
     */
    private static final String TAG = WalleContent.class.getSimpleName();

    protected WalleContent() {}

    /**
     * Message rows, keyed locally by _id; createTable makes server_message_id unique, so one
     * server message maps to at most one row.
     */
    public static final class Dbmessages extends WalleContent {
        public static final String TABLE_NAME = "dbmessages";
        public static final Uri CONTENT_URI = Uri.parse(WalleContent.CONTENT_URI + "/dbmessages");
        /**
         * MIME types in the Android form: the dir type describes a cursor of many rows, the item
         * type a single row.
         */
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/walle-dbmessages";
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/walle-dbmessages";
        private static final String LOG_TAG = Dbmessages.class.getSimpleName();
        /**
         * Sits directly under the root as "/images", not under "/dbmessages".
         */
        public static final Uri IMAGES_CONTENT_URI = Uri.parse(WalleContent.CONTENT_URI + "/images");

        /**
         * Default query columns. Their order is not the Columns order: MESSAGE is at position 3
         * here, while Columns.MESSAGE.getIndex() returns 4, so read a cursor built from this array
         * by column name or by this array's order.
         */
        public final static String[] PROJECTION = {
            Columns._ID.getName(),
            Columns.SERVER_MESSAGE_ID.getName(),
            Columns.CONVERSATION_ID.getName(),
            Columns.MESSAGE.getName(),
            Columns.CREATED_TIME.getName(),
            Columns.MODIFIED_TIME.getName(),
        };

        /**
         * Only static members are used; the private constructor keeps other classes from creating
         * instances. The other table classes do the same.
         */
        @SuppressWarnings("unused")
        private Dbmessages() {}

        /**
         * Seven placeholders, one per listed column, in the order bindValuesInBulkInsert binds
         * them. Unlisted columns take their defaults when the statement runs: error becomes 0 and
         * attachmentType 'image', while type stays NULL on a table built by createTable but
         * becomes 'text' on one upgraded past version 9, whose ALTER TABLE gave it that default.
         */
        static String getBulkInsertString() {
            return "INSERT INTO " + TABLE_NAME + " ( " +
                Columns._ID.getName() + ", " +
                Columns.SERVER_MESSAGE_ID.getName() + ", " +
                Columns.CONVERSATION_ID.getName() + ", " +
                Columns.MESSAGE.getName() + ", " +
                Columns.CREATED_TIME.getName() + ", " +
                Columns.MODIFIED_TIME.getName() + ", " +
                Columns.SENDER_ID.getName() +
                " ) VALUES (?, ?, ?, ?, ?, ?, ?)";
        }

        /**
         * Binds one row to the statement built from getBulkInsertString, with index running from 1
         * to 7 in that statement's column order; binding in any other order would store values in
         * the wrong columns. _id passes through getAsLong and is unboxed by bindLong, so a missing
         * or unconvertible _id throws NullPointerException. Each null text value is bound as "",
         * so these columns receive an empty string rather than NULL.
         */
        static void bindValuesInBulkInsert(final SQLiteStatement stmt,
                                           final ContentValues values) {
            int index = 1;
            Long _id = values.getAsLong(Columns._ID.getName());
            stmt.bindLong(index++, _id);
            String serverMessageId = values.getAsString(Columns.SERVER_MESSAGE_ID.getName());
            // Bound as text; under SQLite's integer affinity, numeric text such as "42" is stored
            // as the integer 42. Because the column is UNIQUE with ON CONFLICT IGNORE, a second
            // row with the same value is skipped, and two rows that both lack an id both carry "",
            // so the second of those is skipped as well.
            stmt.bindString(index++, serverMessageId == null ? "" : serverMessageId);
            String conversationId = values.getAsString(Columns.CONVERSATION_ID.getName());
            stmt.bindString(index++, conversationId == null ? "" : conversationId);
            String message = values.getAsString(Columns.MESSAGE.getName());
            stmt.bindString(index++, message == null ? "" : message);
            String createdTime = values.getAsString(Columns.CREATED_TIME.getName());
            stmt.bindString(index++, createdTime == null ? "" : createdTime);
            String modifiedTime = values.getAsString(Columns.MODIFIED_TIME.getName());
            stmt.bindString(index++, modifiedTime == null ? "" : modifiedTime);
            String senderId = values.getAsString(Columns.SENDER_ID.getName());
            // sender_id is bound last because it is last in the INSERT column list, although
            // createTable declares it fourth; placeholders follow the statement, not the table
            // layout.
            stmt.bindString(index++, senderId == null ? "" : senderId);
        }

        /**
         * Builds the full current layout in one statement, so a new database needs no upgrade
         * steps. The column order matches Columns exactly; upgradeTable's ALTER TABLE steps add
         * the same columns at the end of the table instead, so positions differ between new and
         * upgraded tables.
         */
        public static void createTable(SQLiteDatabase db) {
            // ON CONFLICT IGNORE means an insert whose server_message_id is already stored does
            // nothing and raises no error, leaving the stored row's local fields, such as
            // isUnread, as they were. error defaults to 0 and attachmentType to 'image'; type gets
            // no default here.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                Columns._ID.getName() + " " + Columns._ID.getType() + " PRIMARY KEY AUTOINCREMENT, " +
                Columns.SERVER_MESSAGE_ID.getName() + " " + Columns.SERVER_MESSAGE_ID.getType() + ", " +
                Columns.CONVERSATION_ID.getName() + " " + Columns.CONVERSATION_ID.getType() + ", " +
                Columns.SENDER_ID.getName() + " " + Columns.SENDER_ID.getType() + ", " +
                Columns.MESSAGE.getName() + " " + Columns.MESSAGE.getType() + ", " +
                Columns.MEDIA_URL.getName() + " " + Columns.MEDIA_URL.getType() + ", " +
                Columns.MEDIA_TYPE.getName() + " " + Columns.MEDIA_TYPE.getType() + " DEFAULT 'image', " +
                Columns.LOCAL_MEDIA_URI.getName() + " " + Columns.LOCAL_MEDIA_URI.getType() + ", " +
                Columns.TYPE.getName() + " " + Columns.TYPE.getType() + ", " +
                Columns.IS_UNREAD.getName() + " " + Columns.IS_UNREAD.getType() + ", " +
                Columns.IS_HIDDEN.getName() + " " + Columns.IS_HIDDEN.getType() + ", " +
                Columns.ERROR_STATUS.getName() + " " + Columns.ERROR_STATUS.getType() + " DEFAULT 0, " +
                Columns.CREATED_TIME.getName() + " " + Columns.CREATED_TIME.getType() + ", " +
                Columns.MODIFIED_TIME.getName() + " " + Columns.MODIFIED_TIME.getType() + ", " +
                "UNIQUE (" + Columns.SERVER_MESSAGE_ID.getName() + ") ON CONFLICT IGNORE);");
                // Index named dbmessages_key on server_message_id.
                db.execSQL("CREATE INDEX " + TABLE_NAME + "_key on " + TABLE_NAME + "(" +
                    Columns.SERVER_MESSAGE_ID.getName() + ");");
                // On server_message_id as well, the same column as dbmessages_key. createTable and
                // the below-9 upgrade step both create it, so new and upgraded tables both have
                // it.
                db.execSQL("CREATE INDEX db_messages_image_url on " + TABLE_NAME + "(" +
                    Columns.SERVER_MESSAGE_ID.getName() + ");");
        }

        /**
         * Steps are chosen only by previousVersion; newVersion appears just in a log message.
         * Below 5 the table is dropped and rebuilt. From 5 on, each later if runs on its own when
         * previousVersion is below its threshold, in ascending order: starting at 7, the below-8,
         * below-9, below-11 and below-16 steps all run, while starting at 12 only the below-16
         * step runs.
         */
        @SuppressWarnings("unused")
        public static void upgradeTable(SQLiteDatabase db, int previousVersion, int newVersion) {
            if (previousVersion < 5) {
                Log.i(LOG_TAG, "Upgrading from version " + previousVersion + " to " +
                    newVersion + ", data will be lost!");
                // Dropping a table in SQLite also drops its indexes, so createTable can create
                // dbmessages_key and db_messages_image_url again without a name clash.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);
            } else {
                if (previousVersion < 8) {
                    Log.d(TAG, "Adding error status column to Message table");
                    // Existing rows read 0 through the DEFAULT.
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                        Columns.ERROR_STATUS.getName() + " " + Columns.ERROR_STATUS.getType() +
                        " DEFAULT 0");
                }

                if (previousVersion < 9) {
                    // Every existing row starts as 'text'; the scan below then marks some rows
                    // 'image'. The column has to exist before the UPDATE further down runs.
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                        Columns.TYPE.getName() + " " + Columns.TYPE.getType() + " DEFAULT 'text'");
                    db.execSQL("CREATE INDEX db_messages_image_url on " + TABLE_NAME + "(" +
                        Columns.SERVER_MESSAGE_ID.getName() + ");");
                    // Maps each distinct image URL to the _id of the first row read with that URL.
                    HashMap<String, Long> newImages = new HashMap<String, Long>();
                    // Sorting by ascending server_message_id makes the first row for a URL the one
                    // with the lowest server id, so each URL marks exactly one message. Example:
                    // rows (_id 3, server 10, url A), (_id 1, server 12, url A) and (_id 2, server
                    // 15, url B) give {A: 3, B: 2}; rows 3 and 2 become 'image' and row 1 stays
                    // 'text'.
                    Cursor messages = db.query(TABLE_NAME, null, null, null, null, null,
                        Columns.SERVER_MESSAGE_ID.getName() + " ASC", null);
                    if (messages != null) {
                        if (messages.moveToFirst()) {
                            do {
                                String imageUrl = messages.getString(messages.getColumnIndex(
                                    Columns.MEDIA_URL.getName()));
                                // Rows without a URL are skipped, and so are later rows whose URL
                                // is already in the map, so the first id stored for a URL is never
                                // overwritten.
                                if (imageUrl != null && !newImages.containsKey(imageUrl)) {
                                    newImages.put(
                                        imageUrl,
                                        messages.getLong(messages.getColumnIndex(
                                            Columns._ID.getName()))
                                    );
                                }
                            } while (messages.moveToNext());
                        }
                        // Closed once the scan ends, whether or not any row was read.
                        messages.close();
                    }

                    // When no row had a URL there is nothing to mark, and the update is skipped.
                    if(!newImages.isEmpty()) {
                        ContentValues values = new ContentValues();
                        values.put(Columns.TYPE.getName(), "image");
                        // Builds a comma list from the map's ids. For ids 3 and 2 this gives
                        // "3,2,", and the cut below turns it into "3,2". HashMap iteration order
                        // is unspecified, which does not affect an IN list.
                        String imageMessageIds = "";
                        for (Long id : newImages.values()) {
                            imageMessageIds += id + ",";
                        }
                        if (imageMessageIds.length() >= 1) {
                            imageMessageIds = imageMessageIds
                                    .substring(0, imageMessageIds.length() - 1);
                        }

                        // Sets type to 'image' for exactly the ids gathered above; all other rows
                        // keep the 'text' default from the ALTER TABLE.
                        db.execSQL("UPDATE " + TABLE_NAME + " SET "
                                + Columns.TYPE.getName() + "='image' WHERE "
                                + Columns._ID.getName() + " IN (" + imageMessageIds + ")");
                    }
                }
                if (previousVersion < 11) {
                    // Deletes every message whose sender_id is NULL. Rows written by
                    // bindValuesInBulkInsert hold "" for a missing sender, not NULL, so this step
                    // does not delete them.
                    db.delete(TABLE_NAME, Columns.SENDER_ID.getName() + " IS NULL", null);
                }
                if (previousVersion < 16) {
                    Log.d(TAG, "ADDING message type column");
                    // Existing rows take 'image' from the DEFAULT, which is the same default
                    // createTable gives this column.
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                        Columns.MEDIA_TYPE.getName() + " " + Columns.MEDIA_TYPE.getType() +
                        " DEFAULT 'image'");
                }
            }
        }

        /**
         * Stored name and SQL type of every message column. getIndex returns the declaration
         * position, which equals the column position in a full-row cursor on a table built by
         * createTable, because that table uses the same order. On an upgraded table the ALTER
         * TABLE columns come last, and PROJECTION uses its own order. Adding or reordering
         * constants changes every later getIndex.
         */
        public enum Columns implements ColumnMetadata {
            _ID("_id", "integer"),
            SERVER_MESSAGE_ID("server_message_id", "integer"),
            CONVERSATION_ID("conversationId", "text"),
            SENDER_ID("sender_id", "text"),
            MESSAGE("message", "text"),
            /**
             * Constant names and stored names differ here: MEDIA_URL is stored as imageUrl,
             * MEDIA_TYPE as attachmentType and LOCAL_MEDIA_URI as imageLocalUri, so SQL has to use
             * getName().
             */
            MEDIA_URL("imageUrl", "text"),
            MEDIA_TYPE("attachmentType", "text"),
            LOCAL_MEDIA_URI("imageLocalUri", "text"),
            TYPE("type", "text"),
            IS_UNREAD("isUnread", "integer"),
            IS_HIDDEN("isHidden", "integer"),
            ERROR_STATUS("error", "integer"),
            CREATED_TIME("createdTime", "text"),
            MODIFIED_TIME("modifiedTime", "text"),
            ;

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            public int getIndex() {
                return this.ordinal();
            }

            public String getName() {
                return mName;
            }

            public String getType() {
                return mType;
            }
        }

        /**
         * Names and types for three result columns that the dbmessages table built here does not
         * have; getIndex gives 0 to 2 in declaration order.
         */
        public enum ViewColumns implements ColumnMetadata {
            FIRST_ID("first_id", "integer"),
            FIRST_CREATED_TIME("first_created_time", "string"),
            FIRST_IS_UNREAD("first_is_unread", "integer"),
            ;

            private final String mName;
            private final String mType;

            private ViewColumns(String name, String type) {
                mName = name;
                mType = type;
            }

            public int getIndex() {
                return this.ordinal();
            }

            public String getName() {
                return mName;
            }

            public String getType() {
                return mType;
            }

        }
    }

    /**
     * Conversation rows, unique by server_id. Unlike messages, an insert that conflicts on
     * server_id replaces the stored row instead of being skipped.
     */
    public static final class Dbconversation extends WalleContent {
        public static final String TABLE_NAME = "dbconversation";
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/walle-dbconversation";
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/walle-dbconversation";
        public static final Uri CONTENT_URI = Uri.parse(WalleContent.CONTENT_URI + "/dbconversation");
        public static final Uri CONTENT_URI_WITH_MESSAGES = Uri.parse(WalleContent.CONTENT_URI + "/dbconversation/messages");

        /**
         * Same order as Columns, so getIndex gives positions in a cursor built from this array;
         * for example, ERROR_STATUS is 5 in both.
         */
        public final static String[] PROJECTION = {
            Columns._ID.getName(),
            Columns.SERVER_ID.getName(),
            Columns.TITLE.getName(),
            Columns.CREATED_TIME.getName(),
            Columns.MODIFIED_TIME.getName(),
            Columns.ERROR_STATUS.getName(),
        };

        private final static String LOG_TAG = Dbconversation.class.getSimpleName();

        @SuppressWarnings("unused")
        private Dbconversation() {}

        /**
         * Five placeholders in the order the binder below uses. error is not listed, so each
         * inserted row gets the default 0.
         */
        static String getBulkInsertString() {
            return "INSERT INTO " + TABLE_NAME + " ( " +
                Columns._ID.getName() + ", " +
                Columns.SERVER_ID.getName() + ", " +
                Columns.TITLE.getName() + ", " +
                Columns.CREATED_TIME.getName() + ", " +
                Columns.MODIFIED_TIME.getName() +
                " ) VALUES (?, ?, ?, ?, ?)";
        }

        /**
         * Follows the same rules as the message binder: index runs from 1 to 5 in INSERT order,
         * _id is unboxed and throws NullPointerException when missing, and null text is bound as
         * "".
         */
        static void bindValuesInBulkInsert(final SQLiteStatement stmt,
                                           final ContentValues values) {
            int index = 1;
            Long _id = values.getAsLong(Columns._ID.getName());
            stmt.bindLong(index++, _id);
            String serverId = values.getAsString(Columns.SERVER_ID.getName());
            stmt.bindString(index++, serverId == null ? "" : serverId);
            String title = values.getAsString(Columns.TITLE.getName());
            stmt.bindString(index++, title == null ? "" : title);
            String createdTime = values.getAsString(Columns.CREATED_TIME.getName());
            stmt.bindString(index++, createdTime == null ? "" : createdTime);
            String modifiedTime = values.getAsString(Columns.MODIFIED_TIME.getName());
            stmt.bindString(index++, modifiedTime == null ? "" : modifiedTime);
        }

        public static void createTable(SQLiteDatabase db) {
            // ON CONFLICT REPLACE deletes the row that already holds the incoming server_id and
            // then inserts the new one. A bulk insert of a known conversation therefore overwrites
            // its title and times, and error returns to 0 because the INSERT does not list that
            // column. In this table error is the fourth column, while
            // Columns.ERROR_STATUS.getIndex() is 5.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
            Columns._ID.getName() + " " + Columns._ID.getType() + " PRIMARY KEY AUTOINCREMENT, " +
            Columns.SERVER_ID.getName() + " " + Columns.SERVER_ID.getType() + ", " +
            Columns.TITLE.getName() + " " + Columns.TITLE.getType() + ", " +
            Columns.ERROR_STATUS.getName() + " " + Columns.ERROR_STATUS.getType() + " DEFAULT 0, " +
            Columns.CREATED_TIME.getName() + " " + Columns.CREATED_TIME.getType() + ", " +
            Columns.MODIFIED_TIME.getName() + " " + Columns.MODIFIED_TIME.getType() + ", " +
            "UNIQUE (" + Columns.SERVER_ID.getName() + ") ON CONFLICT REPLACE);");
            // Index named dbconversation_key on server_id.
            db.execSQL("CREATE INDEX " + TABLE_NAME + "_key on " + TABLE_NAME + "(" +
                Columns.SERVER_ID.getName() + ");");
        }

        /**
         * One step only: below version 10 the error column is added with DEFAULT 0, so existing
         * conversations read 0. From 10 on, nothing runs.
         */
        public static void upgradeTable(SQLiteDatabase db, int previousVersion, int newVersion) {
            if (previousVersion < 10) {
                Log.d(TAG, "Adding error status column to Conversation table");
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                    Columns.ERROR_STATUS.getName() + " " + Columns.ERROR_STATUS.getType() +
                    " DEFAULT 0");
            }
        }

        public enum Columns implements ColumnMetadata {
            _ID("_id", "integer"),
            SERVER_ID("server_id", "text"),
            TITLE("title", "text"),
            CREATED_TIME("createdTime", "text"),
            MODIFIED_TIME("modifiedTime", "text"),
            ERROR_STATUS("error", "integer"),
            ;

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            public int getIndex() {
                return this.ordinal();
            }

            public String getName() {
                return mName;
            }

            public String getType() {
                return mType;
            }

        }
    }

    /**
     * Rows linking a conversation id to a phone number, one row per pair.
     */
    public static final class DbConversationMembers extends WalleContent {
        public static final String TABLE_NAME = "dbConversationMembers";
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/walle-dbconversationusers";
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/walle-dbconversationusers";
        public static final Uri CONTENT_URI = Uri.parse(WalleContent.CONTENT_URI + "/dbConversationMembers");
        public static final Uri AGGREGATED_CONTENT_URI = Uri.parse(WalleContent.CONTENT_URI + "/dbConversationMembers/aggregated");

        public final static String[] PROJECTION = {
            Columns._ID.getName(),
            Columns.CONVERSATION_ID.getName(),
            Columns.PHONE_NUMBER.getName(),
        };

        private final static String LOG_TAG = DbConversationMembers.class.getSimpleName();

        @SuppressWarnings("unused")
        private DbConversationMembers() {}

        /**
         * Three placeholders in the order the binder below fills them.
         */
        static String getBulkInsertString() {
            return "INSERT INTO " + TABLE_NAME + " ( " +
                Columns._ID.getName() + ", " +
                Columns.CONVERSATION_ID.getName() + ", " +
                Columns.PHONE_NUMBER.getName() +
                " ) VALUES (?, ?, ?)";
        }

        /**
         * The ids go through getAsLong and are then unboxed. A missing id, or one that getAsLong
         * cannot convert, throws NullPointerException. The phone number is bound as text, and a
         * null one is stored as "".
         */
        static void bindValuesInBulkInsert(final SQLiteStatement stmt,
                                           final ContentValues values) {
            int index = 1;
            Long _id = values.getAsLong(Columns._ID.getName());
            stmt.bindLong(index++, _id);
            Long conversationId = values.getAsLong(Columns.CONVERSATION_ID.getName());
            // conversation_id is bound as an integer, which matches its declared integer type.
            stmt.bindLong(index++, conversationId);
            String userId = values.getAsString(Columns.PHONE_NUMBER.getName());
            stmt.bindString(index++, userId == null ? "" : userId);
        }

        public static void createTable(SQLiteDatabase db) {
            // UNIQUE (conversation_id, phone_number) with ON CONFLICT IGNORE stores each phone
            // number once per conversation, so inserting the same pair again does nothing; the
            // same number in two conversations gives two rows. SQLite backs the constraint with
            // its own index, and no other index is created.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
            Columns._ID.getName() + " " + Columns._ID.getType() + " PRIMARY KEY AUTOINCREMENT, " +
            Columns.CONVERSATION_ID.getName() + " " + Columns.CONVERSATION_ID.getType() + ", " +
            Columns.PHONE_NUMBER.getName() + " " + Columns.PHONE_NUMBER.getType() + ", " +
            "UNIQUE (" + Columns.CONVERSATION_ID.getName() + "," + Columns.PHONE_NUMBER.getName() +
            ") ON CONFLICT IGNORE);");
        }

        /**
         * Does nothing for any pair of versions.
         */
        @SuppressWarnings("unused")
        public static void upgradeTable(SQLiteDatabase db, int previousVersion, int newVersion) {
        }

        /**
         * The first three constants follow both the createTable and the PROJECTION order, so
         * getIndex gives 0 to 2 for them. AGGREGATE_MEMBERS names a "members" column that
         * createTable does not create, so its ordinal 3 matches no column of the table itself.
         */
        public enum Columns implements ColumnMetadata {
            _ID("_id", "integer"),
            CONVERSATION_ID("conversation_id", "integer"),
            PHONE_NUMBER("phone_number", "text"),
            AGGREGATE_MEMBERS("members", "text"),
            ;

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            public int getIndex() {
                return this.ordinal();
            }

            public String getName() {
                return mName;
            }

            public String getType() {
                return mType;
            }

        }
    }

    /**
     * Rows pairing a server message id with a phone number, one row per pair.
     */
    public static final class DbMessageLikes extends WalleContent {
        public static final String TABLE_NAME = "dbmessagelike";
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/walle-dbmessagelike";
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/walle-dbmessagelike";
        public static final Uri CONTENT_URI = Uri.parse(WalleContent.CONTENT_URI + "/dbmessagelike");

        public final static String[] PROJECTION = {
            Columns._ID.getName(),
            Columns.SERVER_MESSAGE_ID.getName(),
            Columns.PHONE_NUMBER.getName(),
        };

        private final static String LOG_TAG = DbMessageLikes.class.getSimpleName();

        @SuppressWarnings("unused")
        private DbMessageLikes() {}

        static String getBulkInsertString() {
            return "INSERT INTO " + TABLE_NAME + " ( " +
                Columns._ID.getName() + ", " +
                Columns.SERVER_MESSAGE_ID.getName() + ", " +
                Columns.PHONE_NUMBER.getName() +
                " ) VALUES (?, ?, ?)";
        }

        /**
         * _id is unboxed, so a missing one throws NullPointerException. server_message_id is read
         * as a string and bound as text, which integer affinity stores as an integer when it is
         * numeric; null text becomes "".
         */
        static void bindValuesInBulkInsert(final SQLiteStatement stmt,
                                           final ContentValues values) {
            int index = 1;
            Long _id = values.getAsLong(Columns._ID.getName());
            stmt.bindLong(index++, _id);
            String serverMessageId = values.getAsString(Columns.SERVER_MESSAGE_ID.getName());
            stmt.bindString(index++, serverMessageId == null ? "" : serverMessageId);
            String userId = values.getAsString(Columns.PHONE_NUMBER.getName());
            stmt.bindString(index++, userId == null ? "" : userId);
        }

        public static void createTable(SQLiteDatabase db) {
            // UNIQUE (server_message_id, phone_number) with ON CONFLICT IGNORE means that
            // inserting a pair already stored does nothing.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
            Columns._ID.getName() + " " + Columns._ID.getType() + " PRIMARY KEY AUTOINCREMENT, " +
            Columns.SERVER_MESSAGE_ID.getName() + " " + Columns.SERVER_MESSAGE_ID.getType() + ", " +
            Columns.PHONE_NUMBER.getName() + " " + Columns.PHONE_NUMBER.getType() + ", " +
            "UNIQUE (" + Columns.SERVER_MESSAGE_ID.getName() + "," +
                Columns.PHONE_NUMBER.getName() +
            ") ON CONFLICT IGNORE);");
            // The index name is the table name plus "s_key", which gives dbmessagelikes_key.
            db.execSQL("CREATE INDEX " + TABLE_NAME + "s_key on " + TABLE_NAME + "(" +
                Columns.SERVER_MESSAGE_ID.getName() + ");");
        }

        /**
         * Does nothing for any pair of versions.
         */
        @SuppressWarnings("unused")
        public static void upgradeTable(SQLiteDatabase db, int previousVersion, int newVersion) {
        }

        /**
         * Declaration order matches both PROJECTION and createTable, so getIndex gives the cursor
         * position 0 to 2 in either case.
         */
        public enum Columns implements ColumnMetadata {
            _ID("_id", "integer"),
            SERVER_MESSAGE_ID("server_message_id", "integer"),
            PHONE_NUMBER("phone_number", "text"),
            ;

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            public int getIndex() {
                return this.ordinal();
            }

            public String getName() {
                return mName;
            }

            public String getType() {
                return mType;
            }

        }
    }

    /**
     * Rows of phone number and username. There is no UNIQUE constraint, so the same phone number
     * can be stored more than once.
     */
    public static final class DbFriends extends WalleContent {
        public static final String TABLE_NAME = "dbFriends";
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/walle-dbdbfriends";
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/walle-dbdbfriends";
        public static final Uri CONTENT_URI = Uri.parse(WalleContent.CONTENT_URI + "/dbFriends");

        public final static String[] PROJECTION = {
                Columns._ID.getName(),
                Columns.PHONE_NUMBER.getName(),
        };

        private final static String LOG_TAG = DbFriends.class.getSimpleName();

        @SuppressWarnings("unused")
        private DbFriends() {}

        /**
         * Leaves out _id, so AUTOINCREMENT gives each inserted row a new id and the binder starts
         * at phone_number.
         */
        static String getBulkInsertString() {
            return "INSERT INTO " + TABLE_NAME + " ( " +
                    Columns.PHONE_NUMBER.getName() + ", " +
                    Columns.USERNAME.getName() +
                    " ) VALUES (?, ?)";
        }

        /**
         * Binds two values in INSERT order, with null bound as "".
         */
        static void bindValuesInBulkInsert(final SQLiteStatement stmt,
                                           final ContentValues values) {
            int index = 1;
            String phoneNumber = values.getAsString(Columns.PHONE_NUMBER.getName());
            stmt.bindString(index++, phoneNumber == null ? "" : phoneNumber);
            String username = values.getAsString(Columns.USERNAME.getName());
            stmt.bindString(index++, username == null ? "" : username);
        }

        public static void createTable(SQLiteDatabase db) {
            // The column order here is _id, username, phone_number, which differs from Columns:
            // PHONE_NUMBER has ordinal 1 but is the third column (index 2) of a newly created
            // table.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                    Columns._ID.getName() + " " + Columns._ID.getType() + " PRIMARY KEY AUTOINCREMENT, " +
                    Columns.USERNAME.getName() + " " + Columns.USERNAME.getType() + ", " +
                    Columns.PHONE_NUMBER.getName() + " " + Columns.PHONE_NUMBER.getType() +
            ");");
            // Each of the two columns gets its own index.
            db.execSQL("CREATE INDEX dbfriends_phone_number on " + TABLE_NAME + "(" +
                    Columns.PHONE_NUMBER.getName() + ");");
            db.execSQL("CREATE INDEX dbfriends_username on " + TABLE_NAME + "(" +
                    Columns.USERNAME.getName() + ");");
        }

        /**
         * Below version 1 the table is dropped and rebuilt, losing its rows. From 1 to 18 the
         * username column is added with no default, so existing rows read NULL there. From 19 on,
         * nothing runs. An upgraded table has username last, so its order _id, phone_number,
         * username matches Columns, while a rebuilt one does not.
         */
        @SuppressWarnings("unused")
        public static void upgradeTable(SQLiteDatabase db, int previousVersion, int newVersion) {
            if (previousVersion < 1) {
                Log.i(LOG_TAG, "Upgrading from version " + previousVersion + " to " +
                        newVersion + ", data will be lost!");
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                createTable(db);
            } else if (previousVersion < 19) {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " +
                        Columns.USERNAME.getName() + " " + Columns.USERNAME.getType());
            }
        }

        public enum Columns implements ColumnMetadata {
            _ID("_id", "integer"),
            PHONE_NUMBER("phone_number", "text"),
            USERNAME("username", "text"),
            ;

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            public int getIndex() {
                return this.ordinal();
            }

            public String getName() {
                return mName;
            }

            public String getType() {
                return mType;
            }

        }
    }

    /**
     * Same structure as DbMessageLikes: one row per (server_message_id, phone_number) pair, and
     * inserting a pair already stored does nothing.
     */
    public static final class DbMessageSets extends WalleContent {
        public static final String TABLE_NAME = "dbmessagesets";
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/walle-dbmessageset";
        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/walle-dbmessageset";
        public static final Uri CONTENT_URI = Uri.parse(WalleContent.CONTENT_URI + "/dbmessagesets");

        public final static String[] PROJECTION = {
            Columns._ID.getName(),
            Columns.SERVER_MESSAGE_ID.getName(),
            Columns.PHONE_NUMBER.getName(),
        };

        private final static String LOG_TAG = DbMessageSets.class.getSimpleName();

        @SuppressWarnings("unused")
        private DbMessageSets() {}

        static String getBulkInsertString() {
            return "INSERT INTO " + TABLE_NAME + " ( " +
                Columns._ID.getName() + ", " +
                Columns.SERVER_MESSAGE_ID.getName() + ", " +
                Columns.PHONE_NUMBER.getName() +
                " ) VALUES (?, ?, ?)";
        }

        /**
         * Index runs from 1 to 3 in INSERT order. A missing _id throws NullPointerException on
         * unboxing, and null text is bound as "".
         */
        static void bindValuesInBulkInsert(final SQLiteStatement stmt,
                                           final ContentValues values) {
            int index = 1;
            Long _id = values.getAsLong(Columns._ID.getName());
            stmt.bindLong(index++, _id);
            String serverMessageId = values.getAsString(Columns.SERVER_MESSAGE_ID.getName());
            stmt.bindString(index++, serverMessageId == null ? "" : serverMessageId);
            String userId = values.getAsString(Columns.PHONE_NUMBER.getName());
            stmt.bindString(index++, userId == null ? "" : userId);
        }

        public static void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
            Columns._ID.getName() + " " + Columns._ID.getType() + " PRIMARY KEY AUTOINCREMENT, " +
            Columns.SERVER_MESSAGE_ID.getName() + " " + Columns.SERVER_MESSAGE_ID.getType() + ", " +
            Columns.PHONE_NUMBER.getName() + " " + Columns.PHONE_NUMBER.getType() + ", " +
            "UNIQUE (" + Columns.SERVER_MESSAGE_ID.getName() + "," +
                Columns.PHONE_NUMBER.getName() +
            ") ON CONFLICT IGNORE);");
            // Index named dbmessagesets_key on server_message_id.
            db.execSQL("CREATE INDEX " + TABLE_NAME + "_key on " + TABLE_NAME + "(" +
                Columns.SERVER_MESSAGE_ID.getName() + ");");
        }

        /**
         * Does nothing for any pair of versions.
         */
        @SuppressWarnings("unused")
        public static void upgradeTable(SQLiteDatabase db, int previousVersion, int newVersion) {
        }

        /**
         * Declaration order matches both PROJECTION and createTable, so getIndex gives 0 to 2 for
         * the three columns.
         */
        public enum Columns implements ColumnMetadata {
            _ID("_id", "integer"),
            SERVER_MESSAGE_ID("server_message_id", "integer"),
            PHONE_NUMBER("phone_number", "text"),
            ;

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            public int getIndex() {
                return this.ordinal();
            }

            public String getName() {
                return mName;
            }

            public String getType() {
                return mType;
            }

        }
    }
}
