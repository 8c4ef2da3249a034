/*
 * Carries a Conversation through an Android Parcel, including the timestamps it inherits from
 * BaseModel. writeToParcel writes a presence marker (-1 for null, 1 otherwise) and then the
 * conversation body. The Parcel constructor reached through CREATOR reads the marker and rebuilds
 * the body with readConversation. The body layout is the member list, then id, title, error,
 * localId, createdAt and modifiedAt, and both sides must keep this order; getParcel returns the
 * held or rebuilt Conversation.
 */
package com.elberen.walle.data.model;

import android.os.Parcel;

import java.util.ArrayList;

public class Conversation$$Parcelable
    implements android.os.Parcelable, org.parceler.ParcelWrapper<com.elberen.walle.data.model.Conversation>
{

  public static final Creator$$4 CREATOR = new Creator$$4();
  private com.elberen.walle.data.model.Conversation conversation$$0;

  public Conversation$$Parcelable(Parcel parcel$$0)
  {
    com.elberen.walle.data.model.Conversation conversation$$1;
    if (parcel$$0.readInt() == -1) {
      conversation$$1 = null;
    } else {
      conversation$$1 = readConversation(parcel$$0);
    }
    conversation$$0 = conversation$$1;
  }

  public Conversation$$Parcelable(com.elberen.walle.data.model.Conversation conversation$$2)
  {
    conversation$$0 = conversation$$2;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags)
  {
    if (conversation$$0 == null) {
      parcel$$0.writeInt(-1);
    } else {
      parcel$$0.writeInt(1);
      writeConversation(conversation$$0, parcel$$0, flags);
    }
  }

  private com.elberen.walle.data.model.Conversation readConversation(android.os.Parcel parcel$$0)
  {
    com.elberen.walle.data.model.Conversation conversation$$3 = new com.elberen.walle.data.model.Conversation();
    ArrayList<String> list$$0;
    // The member count doubles as a null flag: a negative value means the list was null, while 0
    // means an empty list.
    int int$$0 = parcel$$0.readInt();
    if (int$$0 < 0) {
      list$$0 = null;
    } else {
      list$$0 = new ArrayList<String>();
      // Reads exactly as many strings as the count says; for members ["a", "b"] the writer stored
      // 2, "a", "b", and this loop rebuilds a two-element ArrayList.
      for (int i$$3 = 0; i$$3 < int$$0; i$$3++)
      {
        String obj = null;
        obj = parcel$$0.readString();
        list$$0.add(obj);
      }
    }
    conversation$$3.setMembers(list$$0);
    conversation$$3.setId(parcel$$0.readString());
    conversation$$3.setTitle(parcel$$0.readString());
    // error is transient for Gson but is still carried here, so an error status set locally
    // survives a parcel round trip.
    conversation$$3.setError(parcel$$0.readInt());
    conversation$$3.setLocalId(parcel$$0.readString());
    conversation$$3.setCreatedAt(parcel$$0.readString());
    conversation$$3.setModifiedAt(parcel$$0.readString());
    return conversation$$3;
  }

  private void writeConversation(com.elberen.walle.data.model.Conversation conversation$$5, android.os.Parcel parcel$$2, int flags)
  {
    // Writes -1 in place of a size for a null list so the reader can tell null from empty.
    if (conversation$$5.getMembers() == null) {
      parcel$$2.writeInt(-1);
    } else {
      parcel$$2.writeInt(conversation$$5.getMembers().size());
      for (java.lang.String string$$3 : conversation$$5.getMembers())
      {
        parcel$$2.writeString(string$$3);
      }
    }
    parcel$$2.writeString(conversation$$5.getId());
    parcel$$2.writeString(conversation$$5.getTitle());
    parcel$$2.writeInt(conversation$$5.getError());
    parcel$$2.writeString(conversation$$5.getLocalId());
    parcel$$2.writeString(conversation$$5.getCreatedAt());
    parcel$$2.writeString(conversation$$5.getModifiedAt());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public com.elberen.walle.data.model.Conversation getParcel() {
    return conversation$$0;
  }

  public static final class Creator$$4
      implements android.os.Parcelable.Creator<Conversation$$Parcelable>
  {


    @Override
    public Conversation$$Parcelable createFromParcel(Parcel parcel$$3)
    {
      return new Conversation$$Parcelable(parcel$$3);
    }

    @Override
    public Conversation$$Parcelable[] newArray(int size)
    {
      return new Conversation$$Parcelable[size];
    }
  }
}
