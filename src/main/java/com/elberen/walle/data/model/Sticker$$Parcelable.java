/*
 * Carries a Sticker through an Android Parcel. Writing puts a presence flag first and then each
 * field in a fixed order, and reading takes them back in that same order. Reading starts at
 * CREATOR or the Parcel constructor. Writing starts at writeToParcel. readSticker and writeSticker
 * must list the same fields in the same order with the same types, because a Parcel stores no
 * field names.
 */
package com.elberen.walle.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.ParcelWrapper;

public class Sticker$$Parcelable implements Parcelable, ParcelWrapper<Sticker> {
    private Sticker sticker;

    public Sticker$$Parcelable(Sticker sticker) {
        this.sticker = sticker;
    }

    @Override
    public Sticker getParcel() {
        return sticker;
    }

    public static final Parcelable.Creator<Sticker$$Parcelable> CREATOR = new Parcelable.Creator<Sticker$$Parcelable>() {
        @Override
        public Sticker$$Parcelable createFromParcel(Parcel parcel) {
            return new Sticker$$Parcelable(parcel);
        }

        @Override
        public Sticker$$Parcelable[] newArray(int size) {
            return new Sticker$$Parcelable[size];
        }
    };

    public Sticker$$Parcelable(Parcel parcel) {
        // A leading -1 marks a null Sticker. Any other value means the Sticker's fields follow.
        Sticker values = (parcel.readInt() == -1) ? null : readSticker(parcel);
        sticker = values;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        if (sticker == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            writeSticker(sticker, parcel, flags);
        }
    }

    /**
     * Reads the fields in exactly the order writeSticker wrote them: a string, an int, a long and
     * so on. localUri is not written, so a Sticker read back here has it null.
     */
    private com.elberen.walle.data.model.Sticker readSticker(Parcel parcel) {
        com.elberen.walle.data.model.Sticker sticker = new Sticker();
        sticker.setEndDate(parcel.readString());
        // The active flag travels as an int. Only 1 reads back as true.
        sticker.setActive(parcel.readInt() == 1);
        sticker.setId(parcel.readLong());
        sticker.setParams(parcel.readString());
        sticker.setPriority(parcel.readInt());
        sticker.setCategory(parcel.readString());
        sticker.setCategoryPriority(parcel.readInt());
        sticker.setUrl(parcel.readString());
        sticker.setCategoryId(parcel.readLong());
        sticker.setStartDate(parcel.readString());
        ArrayList<String> tags;
        // A negative count gives a null list and 0 gives an empty list. For example, a count of 2
        // reads the next two strings as tags.
        int tags$LENGTH = parcel.readInt();
        if (tags$LENGTH < 0) {
            tags = null;
        } else {
            tags = new ArrayList<>();
            int i = 0;
            while (i < tags$LENGTH) {
                tags.add(parcel.readString());
                i++;
            }
        }
        sticker.setTags(tags);
        return sticker;
    }

    private void writeSticker(com.elberen.walle.data.model.Sticker sticker, Parcel parcel, int flags) {
        parcel.writeString(sticker.getEndDate());
        parcel.writeInt(sticker.isActive() ? 1 : 0);
        parcel.writeLong(sticker.getId());
        parcel.writeString(sticker.getParams());
        parcel.writeInt(sticker.getPriority());
        parcel.writeString(sticker.getCategory());
        parcel.writeInt(sticker.getCategoryPriority());
        parcel.writeString(sticker.getUrl());
        parcel.writeLong(sticker.getCategoryId());
        parcel.writeString(sticker.getStartDate());
        // -1 keeps a null tag list distinct from an empty one, which writes a count of 0.
        if (sticker.getTags() == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(sticker.getTags().size());
            for (String tagsElement : sticker.getTags()) {
                parcel.writeString(tagsElement);
            }
        }
    }

    @Override
    public int describeContents() {
        // 0 means the Parcel holds no special objects such as file descriptors.
        return 0;
    }
}
