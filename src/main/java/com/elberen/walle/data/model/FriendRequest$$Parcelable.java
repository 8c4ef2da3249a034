/*
 * Wraps a FriendRequest so it can be written into and rebuilt from an Android Parcel.
 * writeToParcel first writes a presence marker: -1 for a null request, or 1 followed by the three
 * fields. The Parcel constructor, reached through CREATOR, reads that marker and the fields back
 * in the same sequence.
 */
package com.elberen.walle.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class FriendRequest$$Parcelable implements Parcelable, ParcelWrapper<FriendRequest> {
    /**
     * The wrapped request, which may be null; a null request is recorded in the parcel as the -1
     * marker with no field data after it.
     */
    private FriendRequest friendRequest;

    public FriendRequest$$Parcelable(FriendRequest friendRequest) {
        this.friendRequest = friendRequest;
    }

    public FriendRequest$$Parcelable(Parcel in) {
        FriendRequest transaction;
        // Reads the marker written by writeToParcel: -1 means null was written, and any other
        // value means the fields follow.
        if (in.readInt() == -1) {
            transaction = null;
        } else {
            transaction = readFriendRequest(in);
        }
        this.friendRequest = transaction;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (friendRequest == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(1);
            writeFriendRequest(friendRequest, dest, flags);
        }
    }

    /**
     * Must read in exactly the order writeFriendRequest writes: invite date, id, username. A
     * Parcel carries no field names, so changing the order on only one side shifts values into the
     * wrong fields.
     */
    private FriendRequest readFriendRequest(Parcel in) {
        FriendRequest friendRequest = new FriendRequest();
        friendRequest.setInviteDate(in.readString());
        friendRequest.setId(in.readLong());
        friendRequest.setUsername(in.readString());
        return friendRequest;
    }

    private void writeFriendRequest(FriendRequest friendRequest, Parcel out, int flags) {
        out.writeString(friendRequest.getInviteDate());
        out.writeLong(friendRequest.getId());
        out.writeString(friendRequest.getUsername());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public FriendRequest getParcel() {
        return friendRequest;
    }

    /**
     * Android looks up this static field to rebuild the wrapper from a Parcel.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public FriendRequest$$Parcelable createFromParcel(Parcel in) {
            return new FriendRequest$$Parcelable(in);
        }

        public FriendRequest$$Parcelable[] newArray(int size) {
            return new FriendRequest$$Parcelable[size];
        }

    };
}
