/*
 * Models a sticker. Gson fills it from JSON, a content provider table stores it, and Parcels move
 * it between components. fromCursor and toContentValues map between the object and a table row,
 * where tags live as one comma-joined string. getCursor either runs a plain query on the stickers
 * URI or, when categories are given, a raw SQL join with the categories table. getAllStickers
 * turns that cursor into a list inside an Observable. A sticker counts as downloaded when a file
 * named by its id exists in the app's stickers folder, and equality and hashing depend on id
 * alone.
 */
package com.elberen.walle.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.data.provider.tables.DbCategories;
import com.elberen.walle.data.provider.tables.DbStickers;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.parceler.Parcel;

import rx.Observable;

@Parcel(Parcel.Serialization.BEAN)
public class Sticker {

    /**
     * Tag for every log call in this class.
     */
    private final static String TAG = Sticker.class.getName();
    @SerializedName("category")
    long categoryId;
    @SerializedName("end_date")
    String endDate;
    @SerializedName("id")
    long id;
    /**
     * Holds the URI of the local copy. getBitmap reads its path, and the LOCAL_URI column stores
     * it.
     */
    public String localUri;
    @SerializedName("params")
    String params;
    @SerializedName("priority")
    int priority;
    @SerializedName("start_date")
    String startDate;
    @SerializedName("tags")
    ArrayList<String> tags;
    @SerializedName("url")
    String url;
    /**
     * Filled only from the "category" column of the joined query.
     */
    private String categoryName;
    /**
     * Filled only from the "category_priority" column of the joined query.
     */
    private int categoryPriority;

    /**
     * A new sticker starts active until setActive or a row's IS_ACTIVE value says otherwise.
     */
    private boolean isActive = true;

    /**
     * Returns null when localUri is null or no file exists at its path. Otherwise it returns
     * whatever BitmapFactory decodes from that file.
     */
    public Bitmap getBitmap() {


        if (this.localUri == null) {
            return null;
        }
        String path = Uri.parse(this.localUri).getPath();
        Bitmap bitmap = null;

        File file = new File(path);

        if(file.exists()) {

            bitmap = BitmapFactory.decodeFile(path);
        }
        return bitmap;
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(final long category) {
        this.categoryId = category;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(final ArrayList<String> tags) {
        this.tags = tags;
    }

    public String getParams() {
        return params;
    }

    public void setParams(final String params) {
        this.params = params;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(final String endDate) {
        this.endDate = endDate;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(final int priority) {
        this.priority = priority;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(final String startDate) {
        this.startDate = startDate;
    }

    /**
     * Builds a table row. The tag list is joined with commas, so ["cat","dog"] is stored as
     * "cat,dog". The category name and category priority are not stored, since they come from the
     * categories table.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(DbStickers.Columns._ID.getName(), getId());
        cv.put(DbStickers.Columns.URL.getName(), getUrl());
        cv.put(DbStickers.Columns.LOCAL_URI.getName(), localUri);
        cv.put(DbStickers.Columns.CATEGORY_ID.getName(), getCategoryId());
        cv.put(DbStickers.Columns.TAGS.getName(), TextUtils.join(",", getTags()));
        cv.put(DbStickers.Columns.PARAMS.getName(), getParams());
        cv.put(DbStickers.Columns.PRIORITY.getName(), getPriority());
        cv.put(DbStickers.Columns.START_DATE.getName(), getStartDate());
        cv.put(DbStickers.Columns.END_DATE.getName(), getEndDate());
        cv.put(DbStickers.Columns.IS_ACTIVE.getName(), isActive());
        cv.put(DbStickers.Columns._ID.getName(), getId());
        return cv;
    }

    /**
     * Looks up each column index by name, so column order in the cursor does not matter. IS_ACTIVE
     * is stored as an int, and only 1 reads back as true.
     */
    public static Sticker fromCursor(Cursor c) {
        Sticker s = new Sticker();
        s.setId(c.getLong(c.getColumnIndex(DbStickers.Columns._ID.getName())));
        s.setCategoryId(c.getLong(c.getColumnIndex(DbStickers.Columns.CATEGORY_ID.getName())));
        s.localUri = c.getString(c.getColumnIndex(DbStickers.Columns.LOCAL_URI.getName()));
        s.setParams(c.getString(c.getColumnIndex(DbStickers.Columns.PARAMS.getName())));
        s.setUrl(c.getString(c.getColumnIndex(DbStickers.Columns.URL.getName())));
        s.setPriority(c.getInt(c.getColumnIndex(DbStickers.Columns.PRIORITY.getName())));
        s.setStartDate(c.getString(c.getColumnIndex(DbStickers.Columns.START_DATE.getName())));
        s.setEndDate(c.getString(c.getColumnIndex(DbStickers.Columns.END_DATE.getName())));
        s.setActive(c.getInt(c.getColumnIndex(DbStickers.Columns.IS_ACTIVE.getName())) == 1);

        // These two columns exist only in getCursor's joined query. Elsewhere getColumnIndex
        // returns -1 and the fields keep their defaults.
        if(c.getColumnIndex("category") != -1) {
            s.setCategory(c.getString(c.getColumnIndex("category")));
        }
        if(c.getColumnIndex("category_priority") != -1) {
            s.setCategoryPriority(c.getInt(c.getColumnIndex("category_priority")));
        }

        // Splits the stored string back into a list: "cat,dog" gives [cat, dog]. An empty string
        // gives a single empty tag.
        String csvTags = c.getString(c.getColumnIndex(DbStickers.Columns.TAGS.getName()));
        ArrayList<String> tags = new ArrayList<>();
        final String[] tagsArr = csvTags.split(",");
        for (String tag: tagsArr) {
            tags.add(tag);
        }
        s.setTags(tags);


        return s;
    }

    /**
     * Emits one list and then completes. The cursor is read from its first row to its last and
     * then closed here. A null cursor gives an empty list.
     */
    public static Observable<List<Sticker>> getAllStickers(final Context context, final @Nullable String[] categories, final @Nullable String whereClause) {
        return getCursor(context, categories, whereClause).flatMap(cursor -> Observable.create(subscriber -> {
            ArrayList<Sticker> stickers = new ArrayList<>();
            if (cursor != null) {
                // moveToFirst returns false on an empty cursor, which skips the loop.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        final Sticker sticker = fromCursor(cursor);
                        stickers.add(sticker);
                        Log.v(TAG, "Added sticker: " + cursor.getString(cursor.getColumnIndex(DbStickers.Columns.URL.getName())));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            subscriber.onNext(stickers);
            subscriber.onCompleted();
        }));
    }

    /**
     * With null categories it queries DbStickers.CONTENT_URI, using whereClause as the selection.
     * Otherwise it builds a full SELECT and passes it as the selection string to the rawQuery URI.
     * The cursor is emitted still open, so the subscriber must close it, as getAllStickers does.
     */
    public static Observable<Cursor> getCursor(final Context context, final @Nullable String[] categories, final @Nullable String whereClause) {
        return Observable.create(subscriber -> {
            final StringBuilder sb = new StringBuilder();
            Uri uri = DbStickers.CONTENT_URI;
            if (categories != null) {
                // if categories not null, do an inner join and a custom query
                uri = Uri.parse(WalleContent.CONTENT_URI + "/rawQuery");

                sb.append("SELECT ")
                        .append("dbstickers")
                        .append(".*, ")
                        .append("dbcategories")
                        .append(".")
                        .append(DbCategories.Columns.NAME.getName())
                        .append(" AS category").append(", ")
                        .append("dbcategories")
                        .append(".")
                        .append(DbCategories.Columns.PRIORITY.getName())
                        .append(" AS category_priority")
                        .append(" FROM ").append("dbstickers")
                        .append(" INNER JOIN ")
                        .append("dbcategories")
                        .append(" ON ")
                        .append(DbStickers.Columns.CATEGORY_ID.getName())
                        .append("=")
                        .append("dbcategories")
                        .append(".")
                        .append(DbCategories.Columns._ID.getName());

                // An empty categories array keeps the join but adds no WHERE clause. whereClause
                // is appended only when at least one category is given.
                if (categories.length > 0) {
                    sb.append(" WHERE ")
                            .append("dbcategories")
                            .append(".")
                            .append(DbCategories.Columns.NAME.getName())
                            .append(" IN (");

                    // For {"a","b's"} this builds 'a','b''s',. A null entry becomes 'null' through
                    // String.valueOf.
                    for (String cat : categories) {
                        // quotes inside a category name are doubled so they stay part of the literal
                        sb.append("'").append(String.valueOf(cat).replace("'", "''")).append("',");
                    }
                    // Drops the comma left after the last category, giving IN ('a','b''s').
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append(")");

                    if (whereClause != null && !whereClause.isEmpty()) {
                        sb.append(" AND ").append(whereClause);
                    }
                }

                // Sorts by category priority first and sticker priority second, both ascending.
                sb.append(" ORDER BY ")
                        .append("category_priority")
                        .append(", ")
                        .append(DbStickers.Columns.PRIORITY.getName());

            }

            // sb is empty only when categories is null, and then whereClause goes through
            // unchanged.
            Cursor c = context.getContentResolver().query(uri, null, sb.length() > 0 ? sb.toString() : whereClause, null, null);

            Log.d(TAG, DatabaseUtils.dumpCursorToString(c));
            subscriber.onNext(c);
            subscriber.onCompleted();
        });
    }

    /**
     * Looks for a file named by the id in the stickers folder under the app's files directory. For
     * id 42 that is <filesDir>/stickers/42. mkdir creates the folder if it is missing, and its
     * result is ignored.
     */
    public boolean isDownloaded(Context context) {
        File dir = new File(context.getFilesDir().getPath() + File.separator + "stickers");
        dir.mkdir();

        final String filepath = dir.getPath() + File.separator + id;
        File file = new File(filepath);
        boolean fileExists = file.exists();

        return fileExists;
    }

    /**
     * True only when startDate parses as yyyy-MM-dd and its year, month and day match today's in
     * the default time zone. A parse failure is logged and gives false.
     */
    public boolean isFeatured() {
        boolean isFeatured = false;
        Calendar today = Calendar.getInstance();
        Date date = null;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd").parse(startDate);

            Calendar startCal = Calendar.getInstance();
            startCal.setTime(date);

            isFeatured = today.get(Calendar.YEAR) == startCal.get(Calendar.YEAR) &&
                    today.get(Calendar.MONTH) == startCal.get(Calendar.MONTH) &&
                    today.get(Calendar.DAY_OF_MONTH) == startCal.get(Calendar.DAY_OF_MONTH);

        } catch (ParseException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return isFeatured;
    }

    /**
     * getAllStickers emits one list, so all() tests just that list. The result is true only if the
     * list is non-empty and every sticker's file exists. An empty table gives false.
     */
    public static Observable<Boolean> areAllDownloaded(Context context) {
        // iterate over each sticker, checking if it exists
        return Sticker.getAllStickers(context, null, null).all(stickers -> {
            boolean localAllDownloaded = !stickers.isEmpty();
            for (Sticker s : stickers) {
                if (!s.isDownloaded(context)) {
                    localAllDownloaded = false;
                    break;
                }
            }
            return localAllDownloaded;
        });
    }

    @Override
    public String toString() {
        return new String(id + ": " + categoryId + ", " + url);
    }

    /**
     * Two stickers are equal when their ids match, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Sticker && ((Sticker)o).getId() == this.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, so stickers that are
        // equal by id hash alike.
        return (int) (id ^ (id >>> 32));
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        this.isActive = active;
    }

    public String getCategory() {
        return categoryName;
    }

    public void setCategory(String category) {
        this.categoryName = category;
    }

    public int getCategoryPriority() {
        return categoryPriority;
    }

    public void setCategoryPriority(int categoryPriority) {
        this.categoryPriority = categoryPriority;
    }
}
