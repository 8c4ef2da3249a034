/*
 * Defines the SQLite table of friend requests, with an autoincrement id, an integer server id, a
 * text username and a text invite date, and indexes on server id and username. createTable builds
 * the table on a fresh database, and upgradeTable rebuilds it for old schema versions. Bulk
 * inserts use the statement from getBulkInsertString, and bindValuesInBulkInsert fills one row at
 * a time in that statement's column order. Columns supplies every name and type, so changing a
 * constant's name string changes all of this SQL at once.
 */
package com.elberen.walle.data.provider.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.data.provider.util.ColumnMetadata;

/**
 * Table of friend requests.
 */

public class DbFriendRequests extends WalleContent {

    private final static String LOG_TAG = DbFriendRequests.class.getSimpleName();

    /**
     * MIME types for a multi-row result and for a single friend request.
     */
    public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/walle-dbfriendrequest";
    public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/walle-dbfriendrequest";

    public static final String TABLE_NAME = "dbfriendrequests";
    /**
     * Resolves to the provider's base URI plus "/dbfriendrequests".
     */
    public static final Uri CONTENT_URI = Uri.parse(WalleContent.CONTENT_URI + "/" + TABLE_NAME);

    public static void createTable(final SQLiteDatabase database) {
        database.execSQL(
                "CREATE TABLE " + TABLE_NAME + " (" +
                Columns._ID.getName() + " " + Columns._ID.getType() + " PRIMARY KEY AUTOINCREMENT, " +

                Columns.SERVER_ID.getName() + " " + Columns.SERVER_ID.getType() + ", " +
                Columns.USERNAME.getName() + " " + Columns.USERNAME.getType() + ", " +
                Columns.INVITE_DATE.getName() + " " + Columns.INVITE_DATE.getType() +
                ");"
        );

        // The index names use the singular prefix rather than the table name, giving
        // "dbfriendrequest_server_id" and "dbfriendrequest_username".
        database.execSQL("CREATE INDEX dbfriendrequest_" + Columns.SERVER_ID.getName() + " on " + TABLE_NAME + "(" + Columns.SERVER_ID.getName() + ");");
        database.execSQL("CREATE INDEX dbfriendrequest_" + Columns.USERNAME.getName() + " on " + TABLE_NAME + "(" + Columns.USERNAME.getName() + ");");
    }

    public static void upgradeTable(final SQLiteDatabase database, int oldVersion, int newVersion) {

        // Below version 18 the table is dropped and recreated, which discards every stored
        // request. Version 18 or newer is left untouched.
        if (oldVersion < 18) {
            // Recreate the table -- data will be lost!
            Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
            createTable(database);
        }

    }

    public static String getBulkInsertString() {
        return "INSERT INTO " + TABLE_NAME + " ( " +
                Columns._ID.getName() + ", " +
                Columns.SERVER_ID.getName() + ", " +
                Columns.USERNAME.getName() + ", " +
                Columns.INVITE_DATE.getName() +
                " ) VALUES (?, ?, ?, ?)";
    }

    public static void bindValuesInBulkInsert(final SQLiteStatement statement, final ContentValues cv) {

        // Positions are 1-based and match the four placeholders: id, server id, username, invite
        // date.
        int index = 1;
        // Both _id and server_id are unboxed from Long, so every row must carry both or a
        // NullPointerException is thrown.
        statement.bindLong(index++, cv.getAsLong(Columns._ID.getName()));
        statement.bindLong(index++, cv.getAsLong(Columns.SERVER_ID.getName()));
        // A missing username or invite date becomes an empty string, so this path never writes
        // NULL into those columns.
        statement.bindString(index++, cv.getAsString(Columns.USERNAME.getName()) != null ? cv.getAsString(Columns.USERNAME.getName()) : "");
        statement.bindString(index++, cv.getAsString(Columns.INVITE_DATE.getName()) != null ? cv.getAsString(Columns.INVITE_DATE.getName()) : "");


    }

    public enum Columns implements ColumnMetadata {
        _ID("_id", "integer"),

        SERVER_ID("server_id", "integer"),
        USERNAME("username", "text"),
        INVITE_DATE("invite_date", "text")
        ;


        private final String mName;
        private final String mType;

        Columns(String name, String type) {
            mName = name;
            mType = type;
        }

        /**
         * Returns the declaration position: _ID 0, SERVER_ID 1, USERNAME 2, INVITE_DATE 3. This is
         * also the column order in createTable.
         */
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
