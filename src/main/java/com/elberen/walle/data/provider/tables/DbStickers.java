/*
 * Defines the SQLite table of stickers: a remote url, an optional local uri, a category id, tags,
 * params, priority, start and end dates, and an active flag. The table is indexed on url, priority
 * and category id. createTable builds the full current schema, while upgradeTable either rebuilds
 * the table or appends only the columns added since the stored version. Bulk inserts prepare the
 * statement from getBulkInsertString and fill each row with bindValuesInBulkInsert, whose bind
 * order must track that statement's column list. The Columns enum provides every column name and
 * type these pieces use.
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
 * Table of stickers.
 */
public class DbStickers extends WalleContent {

    private final static String LOG_TAG = DbStickers.class.getSimpleName();

    public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/walle-dbsticker";
    /**
     * MIME types for the full sticker list and for one sticker.
     */
    public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/walle-dbsticker";

    public static final String TABLE_NAME = "dbstickers";
    public static final Uri CONTENT_URI = Uri.parse(WalleContent.CONTENT_URI + "/" + TABLE_NAME);

    public static void createTable(final SQLiteDatabase database) {
        // is_active defaults to 1, so rows inserted without it, including every bulk insert, count
        // as active.
        database.execSQL(
                "CREATE TABLE " + TABLE_NAME + " (" +
                Columns._ID.getName() + " " + Columns._ID.getType() + " PRIMARY KEY AUTOINCREMENT, " +
                Columns.LOCAL_URI.getName() + " " + Columns.LOCAL_URI.getType() + ", " +
                Columns.URL.getName() + " " + Columns.URL.getType() + ", " +
                Columns.CATEGORY_ID.getName() + " " + Columns.CATEGORY_ID.getType() + ", " +
                Columns.TAGS.getName() + " " + Columns.TAGS.getType() + ", " +
                Columns.PRIORITY.getName() + " " + Columns.PRIORITY.getType() + ", " +
                Columns.START_DATE.getName() + " " + Columns.START_DATE.getType() + ", " +
                Columns.END_DATE.getName() + " " + Columns.END_DATE.getType() + ", " +
                Columns.IS_ACTIVE.getName() + " " + Columns.IS_ACTIVE.getType() + " DEFAULT 1, " +
                Columns.PARAMS.getName() + " " + Columns.PARAMS.getType() +
                ");"
        );

        // Creates indexes named table_column, for example "dbstickers_url", which serve lookups by
        // url, ordering by priority and filtering by category.
        database.execSQL("CREATE INDEX " + TABLE_NAME + "_" + Columns.URL.getName() + " on " + TABLE_NAME + "(" + Columns.URL.getName() + ");");
        database.execSQL("CREATE INDEX " + TABLE_NAME + "_" + Columns.PRIORITY.getName() + " on " + TABLE_NAME + "(" + Columns.PRIORITY.getName() + ");");
        database.execSQL("CREATE INDEX " + TABLE_NAME + "_" + Columns.CATEGORY_ID.getName() + " on " + TABLE_NAME + "(" + Columns.CATEGORY_ID.getName() + ");");
    }

    public static void upgradeTable(final SQLiteDatabase database, int oldVersion, int newVersion) {

        // Below version 14 the table is rebuilt with the full current schema and all stickers are
        // lost. The else branch keeps the ALTER statements off that path, because the new table
        // already has those columns and adding them again would fail.
        if (oldVersion < 14) {
            // Recreate the table -- data will be lost!
            Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
            createTable(database);
        } else {
            // From version 14 on, the checks are cumulative and each adds one column the stored
            // version lacks. A version 16 database skips this check and gains is_active and
            // category_id; a version 14 database gains all three. ALTER TABLE appends columns, so
            // an upgraded table's physical column order differs from a freshly created one.
            if (oldVersion < 15) {
                // Added column
                database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Columns.LOCAL_URI.getName() + " " + Columns.LOCAL_URI.getType() + ";");
            }
            if (oldVersion < 17) {
                // Added column
                database.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN " + Columns.IS_ACTIVE.getName() + " " + Columns.IS_ACTIVE.getType() + " DEFAULT 1;");
            }
            if (oldVersion < 20) {
                // Added column
                database.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN " + Columns.CATEGORY_ID.getName() + " " + Columns.CATEGORY_ID.getType() + ";");
            }


        }

    }

    public static String getBulkInsertString() {
        // Inserts eight columns. local_uri and is_active are left out, so they receive NULL and
        // the default 1.
        return "INSERT INTO " + TABLE_NAME + " ( " +
                Columns._ID.getName() + ", " +
                Columns.URL.getName() + ", " +
                Columns.CATEGORY_ID.getName() + ", " +
                Columns.TAGS.getName() + ", " +
                Columns.PARAMS.getName() + ", " +
                Columns.PRIORITY.getName() + ", " +
                Columns.START_DATE.getName() + ", " +
                Columns.END_DATE.getName() +
                " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    }

    public static void bindValuesInBulkInsert(final SQLiteStatement statement, final ContentValues cv) {

        // Positions start at 1 and must follow the statement: id, url, category id, tags, params,
        // priority, start date, end date.
        int index = 1;
        // Both _id and priority are unboxed from Long, so a row missing either one throws a
        // NullPointerException.
        statement.bindLong(index++, cv.getAsLong(Columns._ID.getName()));
        // Every value bound as a string, category id included, falls back to an empty string when
        // absent.
        statement.bindString(index++, cv.getAsString(Columns.URL.getName()) != null ? cv.getAsString(Columns.URL.getName()) : "");
        statement.bindString(index++, cv.getAsString(Columns.CATEGORY_ID.getName()) != null ? cv.getAsString(Columns.CATEGORY_ID.getName()) : "");
        statement.bindString(index++, cv.getAsString(Columns.TAGS.getName()) != null ? cv.getAsString(Columns.TAGS.getName()) : "");
        statement.bindString(index++, cv.getAsString(Columns.PARAMS.getName()) != null ? cv.getAsString(Columns.PARAMS.getName()) : "");
        statement.bindLong(index++, cv.getAsLong(Columns.PRIORITY.getName()));
        statement.bindString(index++, cv.getAsString(Columns.START_DATE.getName()) != null ? cv.getAsString(Columns.START_DATE.getName()) : "");
        statement.bindString(index++, cv.getAsString(Columns.END_DATE.getName()) != null ? cv.getAsString(Columns.END_DATE.getName()) : "");

    }

    public enum Columns implements ColumnMetadata {
        _ID("_id", "integer"),

        LOCAL_URI("local_uri", "text"),
        URL("url", "text"),
        CATEGORY_ID("category_id", "integer"),
        TAGS("tags", "text"),
        PARAMS("params", "text"),
        PRIORITY("priority", "integer"),
        START_DATE("start_date", "text"),
        END_DATE("end_date", "text"),
        IS_ACTIVE("is_active", "integer");


        private final String mName;
        private final String mType;

        Columns(String name, String type) {
            mName = name;
            mType = type;
        }

        /**
         * Returns the declaration position, which need not match the table's column order. For
         * example, PARAMS is 5 here but is the last column in createTable, and upgraded tables
         * append their added columns at the end.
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
