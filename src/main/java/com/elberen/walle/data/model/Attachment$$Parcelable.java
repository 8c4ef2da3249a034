package com.elberen.walle.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Parcel layout: a marker int (-1 means null, 1 means present), then type, uri, isRemote and old.
 */
public class Attachment$$Parcelable implements Parcelable, ParcelWrapper<Attachment> {
    private Attachment attachment;

    public Attachment$$Parcelable(Attachment attachment) {
        this.attachment = attachment;
    }

    @Override
    public Attachment getParcel() {
        return attachment;
    }

    public static final Parcelable.Creator<Attachment$$Parcelable> CREATOR = new Parcelable.Creator<Attachment$$Parcelable>() {
        @Override
        public Attachment$$Parcelable createFromParcel(Parcel parcel) {
            return new Attachment$$Parcelable(parcel);
        }

        @Override
        public Attachment$$Parcelable[] newArray(int size) {
            return new Attachment$$Parcelable[size];
        }
    };

    public Attachment$$Parcelable(Parcel parcel) {
        attachment = (parcel.readInt() == -1) ? null : readAttachment(parcel);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (attachment == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeAttachment(attachment, parcel);
        }
    }

    private Attachment readAttachment(Parcel parcel) {
        Attachment attachment = new Attachment();
        attachment.setType(parcel.readString());
        attachment.setUri(parcel.readString());
        attachment.isRemote = parcel.readInt() == 1;
        attachment.old = parcel.readInt() == 1;
        return attachment;
    }

    private void writeAttachment(Attachment attachment, Parcel parcel) {
        parcel.writeString(attachment.getType());
        parcel.writeString(attachment.getUri());
        parcel.writeInt(attachment.isRemote ? 1 : 0);
        parcel.writeInt(attachment.old ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
