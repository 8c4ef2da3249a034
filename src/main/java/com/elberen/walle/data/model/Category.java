/*
 * Describes a category with id, name and priority, filled from JSON by Gson and bridged to the
 * local categories table. toContentValues turns it into a row keyed by DbCategories column names,
 * and fromCursor builds one back from a cursor row. It can also be parcelled through its getters
 * and setters.
 */
package com.elberen.walle.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.elberen.walle.data.provider.tables.DbCategories;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class Category {
    @SerializedName("id")
    long id;

    @SerializedName("name")
    String name;

    @SerializedName("priority")
    long priority;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPriority() {
        return priority;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // The id goes into the _ID column, so the row key comes from this object rather than being
        // left out of the values.
        cv.put(DbCategories.Columns._ID.getName(), getId());
        cv.put(DbCategories.Columns.NAME.getName(), getName());
        cv.put(DbCategories.Columns.PRIORITY.getName(), getPriority());
        return cv;
    }

    public static Category fromCursor(Cursor cursor) {
        Category category = new Category();
        // Reads the row the cursor currently points at, so the caller must position it first; each
        // column is looked up by name, so column order in the query does not matter.
        category.setId(cursor.getLong(cursor.getColumnIndex(DbCategories.Columns._ID.getName())));
        category.setName(cursor.getString(cursor.getColumnIndex(DbCategories.Columns.NAME.getName())));
        category.setPriority(cursor.getLong(cursor.getColumnIndex(DbCategories.Columns.PRIORITY.getName())));
        return category;
    }
}
