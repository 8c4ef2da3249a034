/*
 * Lets a Category be sent through an Android Parcel by wrapping it. writeToParcel emits a marker
 * int (-1 for null, 1 otherwise) followed by name, id and priority, and the Parcel constructor
 * used by CREATOR reverses that. getParcel returns the wrapped or rebuilt Category, which is null
 * when the marker was -1.
 */
package com.elberen.walle.data.model;

import android.os.Parcel;

public class Category$$Parcelable
    implements android.os.Parcelable, org.parceler.ParcelWrapper<com.elberen.walle.data.model.Category>
{

  public static final Creator$$2 CREATOR = new Creator$$2();
  private com.elberen.walle.data.model.Category category$$0;

  public Category$$Parcelable(Parcel parcel$$0)
  {
    com.elberen.walle.data.model.Category category$$1;
    // Any marker other than -1 is treated as a Category whose fields follow.
    if (parcel$$0.readInt() == -1) {
      category$$1 = null;
    } else {
      category$$1 = readCategory(parcel$$0);
    }
    category$$0 = category$$1;
  }

  public Category$$Parcelable(com.elberen.walle.data.model.Category category$$2)
  {
    category$$0 = category$$2;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags)
  {
    if (category$$0 == null) {
      parcel$$0.writeInt(-1);
    } else {
      parcel$$0.writeInt(1);
      writeCategory(category$$0, parcel$$0, flags);
    }
  }

  /**
   * Reads name as a string, then id and priority as longs; this order and these types must match
   * writeCategory exactly, or later values are read from the wrong bytes.
   */
  private com.elberen.walle.data.model.Category readCategory(android.os.Parcel parcel$$0)
  {
    com.elberen.walle.data.model.Category category$$3 = new com.elberen.walle.data.model.Category();
    category$$3.setName(parcel$$0.readString());
    category$$3.setId(parcel$$0.readLong());
    category$$3.setPriority(parcel$$0.readLong());
    return category$$3;
  }

  private void writeCategory(com.elberen.walle.data.model.Category category$$5, android.os.Parcel parcel$$2, int flags)
  {
    parcel$$2.writeString(category$$5.getName());
    parcel$$2.writeLong(category$$5.getId());
    parcel$$2.writeLong(category$$5.getPriority());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public com.elberen.walle.data.model.Category getParcel() {
    return category$$0;
  }

  public static final class Creator$$2
      implements android.os.Parcelable.Creator<Category$$Parcelable>
  {


    @Override
    public Category$$Parcelable createFromParcel(Parcel parcel$$3)
    {
      return new Category$$Parcelable(parcel$$3);
    }

    @Override
    public Category$$Parcelable[] newArray(int size)
    {
      return new Category$$Parcelable[size];
    }
  }
}
