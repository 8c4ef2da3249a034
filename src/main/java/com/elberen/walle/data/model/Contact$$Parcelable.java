/*
 * Wraps a Contact for passing through an Android Parcel. writeToParcel writes -1 for a null
 * contact, or 1 followed by the phone number and username, and the Parcel constructor behind
 * CREATOR reads the same sequence back. getParcel returns the held Contact.
 */
package com.elberen.walle.data.model;

import android.os.Parcel;

public class Contact$$Parcelable
    implements android.os.Parcelable, org.parceler.ParcelWrapper<com.elberen.walle.data.model.Contact>
{

  public static final Creator$$3 CREATOR = new Creator$$3();
  private com.elberen.walle.data.model.Contact contact$$0;

  public Contact$$Parcelable(Parcel parcel$$0)
  {
    com.elberen.walle.data.model.Contact contact$$1;
    // Only -1 marks a null contact; any other value means the two strings follow.
    if (parcel$$0.readInt() == -1) {
      contact$$1 = null;
    } else {
      contact$$1 = readContact(parcel$$0);
    }
    contact$$0 = contact$$1;
  }

  public Contact$$Parcelable(com.elberen.walle.data.model.Contact contact$$2)
  {
    contact$$0 = contact$$2;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags)
  {
    if (contact$$0 == null) {
      parcel$$0.writeInt(-1);
    } else {
      parcel$$0.writeInt(1);
      writeContact(contact$$0, parcel$$0, flags);
    }
  }

  /**
   * Phone number is read before username to mirror writeContact; swapping either side would
   * silently exchange the two values, since both are strings.
   */
  private com.elberen.walle.data.model.Contact readContact(android.os.Parcel parcel$$0)
  {
    com.elberen.walle.data.model.Contact contact$$3 = new com.elberen.walle.data.model.Contact();
    contact$$3.setPhoneNumber(parcel$$0.readString());
    contact$$3.setUsername(parcel$$0.readString());
    return contact$$3;
  }

  private void writeContact(com.elberen.walle.data.model.Contact contact$$5, android.os.Parcel parcel$$2, int flags)
  {
    parcel$$2.writeString(contact$$5.getPhoneNumber());
    parcel$$2.writeString(contact$$5.getUsername());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public com.elberen.walle.data.model.Contact getParcel() {
    return contact$$0;
  }

  public static final class Creator$$3
      implements android.os.Parcelable.Creator<Contact$$Parcelable>
  {


    @Override
    public Contact$$Parcelable createFromParcel(Parcel parcel$$3)
    {
      return new Contact$$Parcelable(parcel$$3);
    }

    @Override
    public Contact$$Parcelable[] newArray(int size)
    {
      return new Contact$$Parcelable[size];
    }
  }
}
