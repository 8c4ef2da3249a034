/*
 * Holds a friend request with an id, a username and an invite date. Gson fills it from JSON under
 * the id, username and invite_date keys, and Parceler carries it between components. It also maps
 * to the local DbFriendRequests table: toContentValues and toInsertOperations build a row from it,
 * and fromCursor reads one back. The id is stored in the SERVER_ID column, not in a column named
 * id.
 */
package com.elberen.walle.data.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.elberen.walle.data.provider.tables.DbFriendRequests;

import java.util.ArrayList;

import org.parceler.Parcel;

/**
 * With BEAN serialization, Parceler copies the fields through the public getters and setters, so
 * each accessor pair is needed for that field to survive parceling.
 */
@Parcel(Parcel.Serialization.BEAN)
public class FriendRequest {
    @SerializedName("id")
    long id;
    @SerializedName("username")
    String username;
    @SerializedName("invite_date")
    String inviteDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getInviteDate() {
        return inviteDate;
    }

    public void setInviteDate(String inviteDate) {
        this.inviteDate = inviteDate;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(DbFriendRequests.Columns.SERVER_ID.getName(), getId());
        cv.put(DbFriendRequests.Columns.USERNAME.getName(), getUsername());
        cv.put(DbFriendRequests.Columns.INVITE_DATE.getName(), getInviteDate());
        return cv;
    }

    /**
     * Reads only the cursor's current row and does not move the cursor, so the caller must
     * position it first. The cursor must also include the SERVER_ID, USERNAME and INVITE_DATE
     * columns.
     */
    public static FriendRequest fromCursor(Cursor cursor) {
        FriendRequest fr = new FriendRequest();
        fr.setId(cursor.getLong(cursor.getColumnIndex(DbFriendRequests.Columns.SERVER_ID.getName())));
        fr.setUsername(cursor.getString(cursor.getColumnIndex(DbFriendRequests.Columns.USERNAME.getName())));
        fr.setInviteDate(cursor.getString(cursor.getColumnIndex(DbFriendRequests.Columns.INVITE_DATE.getName())));
        return fr;
    }

    /**
     * Returns a list holding a single insert of this request's values into
     * DbFriendRequests.CONTENT_URI. The list form matches the type ContentResolver.applyBatch
     * accepts.
     */
    public ArrayList<ContentProviderOperation> toInsertOperations() {
        ArrayList<ContentProviderOperation> operationsList = new ArrayList<>();
        ContentProviderOperation.Builder cpoBuilder = ContentProviderOperation.newInsert(DbFriendRequests.CONTENT_URI);
        cpoBuilder.withValues(toContentValues());
        operationsList.add(cpoBuilder.build());
        return operationsList;
    }


}
