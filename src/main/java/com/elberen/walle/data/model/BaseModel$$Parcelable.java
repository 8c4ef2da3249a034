/*
 * Wraps a BaseModel so it can travel through an Android Parcel. The wrapping constructor holds the
 * object, and writeToParcel writes a presence marker followed by the fields. The Parcel
 * constructor, reached through CREATOR, reads them back in the same order. The marker is -1 for a
 * null model and 1 otherwise, so a null round-trips as null, and getParcel hands back the held
 * instance.
 */
package com.elberen.walle.data.model;

import android.os.Parcel;

public class BaseModel$$Parcelable
    implements android.os.Parcelable, org.parceler.ParcelWrapper<com.elberen.walle.data.model.BaseModel>
{

  public static final Creator$$1 CREATOR = new Creator$$1();
  private com.elberen.walle.data.model.BaseModel baseModel$$0;

  public BaseModel$$Parcelable(Parcel parcel$$0)
  {
      com.elberen.walle.data.model.BaseModel baseModel$$1;
      // Only -1 means absent; any other marker is taken as a model whose fields follow.
      if (parcel$$0.readInt() == -1) {
          baseModel$$1 = null;
      } else {
          baseModel$$1 = readBaseModel(parcel$$0);
      }
      baseModel$$0 = baseModel$$1;
  }

  public BaseModel$$Parcelable(com.elberen.walle.data.model.BaseModel baseModel$$2)
  {
      baseModel$$0 = baseModel$$2;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags)
  {
      if (baseModel$$0 == null) {
          parcel$$0.writeInt(-1);
      } else {
          parcel$$0.writeInt(1);
          writeBaseModel(baseModel$$0, parcel$$0, flags);
      }
  }

    /**
     * Must read fields in exactly the order writeBaseModel writes them (createdAt, then
     * modifiedAt), since a Parcel carries no field names and a swap would silently exchange the
     * two timestamps.
     */
    private com.elberen.walle.data.model.BaseModel readBaseModel(android.os.Parcel parcel$$0)
    {
        com.elberen.walle.data.model.BaseModel baseModel$$3 = new com.elberen.walle.data.model.BaseModel();
        baseModel$$3.setCreatedAt(parcel$$0.readString());
        baseModel$$3.setModifiedAt(parcel$$0.readString());
        return baseModel$$3;
    }

    private void writeBaseModel(com.elberen.walle.data.model.BaseModel baseModel$$5, android.os.Parcel parcel$$2, int flags)
    {
        parcel$$2.writeString(baseModel$$5.getCreatedAt());
        parcel$$2.writeString(baseModel$$5.getModifiedAt());
    }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public com.elberen.walle.data.model.BaseModel getParcel() {
    return baseModel$$0;
  }

  public static final class Creator$$1
      implements android.os.Parcelable.Creator<BaseModel$$Parcelable>
  {


      @Override
      public BaseModel$$Parcelable createFromParcel(Parcel parcel$$3)
      {
          return new BaseModel$$Parcelable(parcel$$3);
      }

      @Override
      public BaseModel$$Parcelable[] newArray(int size)
      {
          return new BaseModel$$Parcelable[size];
      }
  }
}
