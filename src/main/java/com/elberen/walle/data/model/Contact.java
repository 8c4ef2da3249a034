/*
 * Represents a contact by phone number and username, loaded from JSON by Gson and stored in the
 * friends table through toContentValues and fromCursor. Equality and hashing depend only on the
 * phone number, so two contacts with the same number but different usernames count as one in sets
 * and maps.
 */
package com.elberen.walle.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;
import com.elberen.walle.data.provider.WalleContent;

import java.util.Arrays;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class Contact {
    @SerializedName("phone_number")
    String phoneNumber;

    @SerializedName("username")
    String username;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(WalleContent.DbFriends.Columns.PHONE_NUMBER.getName(), getPhoneNumber());
        cv.put(WalleContent.DbFriends.Columns.USERNAME.getName(), getUsername());
        return cv;
    }

    public static Contact fromCursor(Cursor cursor) {
        Contact contact = new Contact();
        contact.setPhoneNumber(cursor.getString(
                cursor.getColumnIndex(WalleContent.DbFriends.Columns.PHONE_NUMBER.getName())));
        contact.setUsername(cursor.getString(
                cursor.getColumnIndex(WalleContent.DbFriends.Columns.USERNAME.getName())));
        return contact;
    }

    @Override
    public boolean equals(Object object) {
        // A contact whose phone number is null equals nothing, not even itself, and any argument
        // that is not a Contact, including null, gives false.
        if (object instanceof Contact) {
            // compare only phone number
            if (this.getPhoneNumber() != null) {
                return this.getPhoneNumber().equals(
                        ((Contact) object).getPhoneNumber());
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes a one-element array holding the phone number, so equal numbers give equal hashes;
        // a null number hashes to 31 (31 * 1 + 0).
        return Arrays.hashCode(new String[] { this.getPhoneNumber()});
    }
}
