/*
 * Holds a user's phone number, server id and username. Gson maps them from JSON keys, and Parcels
 * carry them through the getters and setters. Creation and modification times come from BaseModel.
 */
package com.elberen.walle.data.model;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.METHOD)
public class User extends BaseModel {
    @SerializedName("phone_number") String phoneNumber;
    @SerializedName("user_id") long serverUserId;
    @SerializedName("username") String username;

    /**
     * readUser in User$$Parcelable uses this no-argument constructor.
     */
    public User() {}

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getServerUserId() {
        return serverUserId;
    }

    public void setServerUserId(long serverUserId) {
        this.serverUserId = serverUserId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Shows only the server id and phone number on two lines. The username is left out.
     */
    @Override
    public String toString() {
        return new String("User ID: " + serverUserId + "\n"
                + "Phone Number: " + phoneNumber);
    }
}
