/*
 * Carries a User through a Parcel. Writing puts a presence flag first, then phone number, server
 * id, username and created and modified times in a fixed order. readUser must read back in the
 * same order and with the same types that writeUser uses.
 */
package com.elberen.walle.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class User$$Parcelable implements Parcelable, ParcelWrapper<User> {
    private User user;

    public User$$Parcelable(User user) {
        this.user = user;
    }

    @Override
    public User getParcel() {
        return user;
    }

    public static final Parcelable.Creator<User$$Parcelable> CREATOR = new Parcelable.Creator<User$$Parcelable>() {
        @Override
        public User$$Parcelable createFromParcel(Parcel parcel) {
            return new User$$Parcelable(parcel);
        }

        @Override
        public User$$Parcelable[] newArray(int size) {
            return new User$$Parcelable[size];
        }
    };

    public User$$Parcelable(Parcel parcel) {
        // A leading -1 marks a null User. Otherwise the fields follow.
        User values = (parcel.readInt() == -1) ? null : readUser(parcel);
        user = values;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (user == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeUser(user, parcel, flags);
        }
    }

    /**
     * Reads a string, a long and then three strings, matching writeUser. setCreatedAt and
     * setModifiedAt are inherited from BaseModel.
     */
    private com.elberen.walle.data.model.User readUser(Parcel parcel) {
        com.elberen.walle.data.model.User user = new User();
        user.setPhoneNumber(parcel.readString());
        user.setServerUserId(parcel.readLong());
        user.setUsername(parcel.readString());
        user.setCreatedAt(parcel.readString());
        user.setModifiedAt(parcel.readString());
        return user;
    }

    private void writeUser(com.elberen.walle.data.model.User user, Parcel parcel, int flags) {
        parcel.writeString(user.getPhoneNumber());
        parcel.writeLong(user.getServerUserId());
        parcel.writeString(user.getUsername());
        parcel.writeString(user.getCreatedAt());
        parcel.writeString(user.getModifiedAt());
    }

    /**
     * 0 means the Parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
