/*
 * Defines the SQLite table for sticker categories, with an autoincrement id, a text name and an
 * indexed integer priority. createTable builds the table on a fresh database, and upgradeTable
 * rebuilds it when the stored schema is too old. Bulk inserts prepare the statement from
 * getBulkInsertString once, then call bindValuesInBulkInsert for each row, so the bind order must
 * follow that statement's column list. The Columns enum supplies every column name and type that
 * this SQL uses.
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
 * Table of sticker categories.
 */

public class DbCategories extends WalleContent {

    private final static String LOG_TAG = DbCategories.class.getSimpleName();

    /**
     * MIME types in Android's cursor dir/item form, one for a multi-row result and one for a
     * single row.
     */
    public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/walle-dbcategories";
    public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/walle-dbcategories";

    public static final String TABLE_NAME = "dbcategories";
    /**
     * Appends the table name to the provider's base URI, giving the base plus "/dbcategories".
     */
    public static final Uri CONTENT_URI = Uri.parse(WalleContent.CONTENT_URI + "/" + TABLE_NAME);

    public static void createTable(final SQLiteDatabase database) {
        database.execSQL(
                "CREATE TABLE " + TABLE_NAME + " (" +
                Columns._ID.getName() + " " + Columns._ID.getType() + " PRIMARY KEY AUTOINCREMENT, " +

                Columns.NAME.getName() + " " + Columns.NAME.getType() + ", " +
                Columns.PRIORITY.getName() + " " + Columns.PRIORITY.getType() +
                ");"
        );


        // The index is named "dbcategories_priority" and lets queries that filter or sort by
        // priority avoid a full scan.
        database.execSQL("CREATE INDEX " + TABLE_NAME + "_" + Columns.PRIORITY.getName() + " on " + TABLE_NAME + "(" + Columns.PRIORITY.getName() + ");");
    }

    public static void upgradeTable(final SQLiteDatabase database, int oldVersion, int newVersion) {

        // A database older than version 20 loses all its categories. IF EXISTS covers databases
        // that never had the table. From version 20 on, nothing changes.
        if (oldVersion < 20) {
            // Recreate the table -- data will be lost!
            Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
            createTable(database);
        }

    }

    public static String getBulkInsertString() {
        return "INSERT INTO " + TABLE_NAME + " ( " +
                Columns._ID.getName() + ", " +
                Columns.NAME.getName() + ", " +
                Columns.PRIORITY.getName() +
                " ) VALUES (?, ?, ?)";
    }

    public static void bindValuesInBulkInsert(final SQLiteStatement statement, final ContentValues cv) {

        // Bind positions are 1-based and follow the placeholders in order: id, name, priority.
        int index = 1;
        // The id and priority must be present, because getAsLong returns null for an absent key
        // and unboxing that null throws a NullPointerException.
        statement.bindLong(index++, cv.getAsLong(DbStickers.Columns._ID.getName()));
        // A missing name is stored as an empty string, not NULL.
        statement.bindString(index++, cv.getAsString(Columns.NAME.getName()) != null ? cv.getAsString(Columns.NAME.getName()) : "");
        statement.bindLong(index++, cv.getAsLong(Columns.PRIORITY.getName()));

    }

    public enum Columns implements ColumnMetadata {
        _ID("_id", "integer"),

        NAME("name", "text"),
        PRIORITY("priority", "integer")
        ;


        private final String mName;
        private final String mType;

        Columns(String name, String type) {
            mName = name;
            mType = type;
        }

        /**
         * Returns the constant's declaration position, so _ID is 0 and PRIORITY is 2. Reordering
         * the constants shifts these indexes.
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
