/*
 * Moves a Device through an Android Parcel. writeToParcel writes -1 for a null device, or 1
 * followed by five strings, and the Parcel constructor behind CREATOR reads them back into a new
 * Device. getParcel returns the held instance.
 */
package com.elberen.walle.data.model;

import android.os.Parcel;

public class Device$$Parcelable
    implements android.os.Parcelable, org.parceler.ParcelWrapper<com.elberen.walle.data.model.Device>
{

  public static final Creator$$5 CREATOR = new Creator$$5();
  private com.elberen.walle.data.model.Device device$$0;

  public Device$$Parcelable(Parcel parcel$$0)
  {
    com.elberen.walle.data.model.Device device$$1;
    // Any marker other than -1 means five strings follow.
    if (parcel$$0.readInt() == -1) {
      device$$1 = null;
    } else {
      device$$1 = readDevice(parcel$$0);
    }
    device$$0 = device$$1;
  }

  public Device$$Parcelable(com.elberen.walle.data.model.Device device$$2)
  {
    device$$0 = device$$2;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags)
  {
    if (device$$0 == null) {
      parcel$$0.writeInt(-1);
    } else {
      parcel$$0.writeInt(1);
      writeDevice(device$$0, parcel$$0, flags);
    }
  }

  /**
   * Field order is modelName, authToken, userPhoneNumber, gcmToken, deviceId, matching
   * writeDevice; since all five are strings, a mismatch would not fail but would put values into
   * the wrong fields.
   */
  private com.elberen.walle.data.model.Device readDevice(android.os.Parcel parcel$$0)
  {
    com.elberen.walle.data.model.Device device$$3 = new com.elberen.walle.data.model.Device();
    device$$3.setModelName(parcel$$0.readString());
    device$$3.setAuthToken(parcel$$0.readString());
    device$$3.setUserPhoneNumber(parcel$$0.readString());
    device$$3.setGcmToken(parcel$$0.readString());
    device$$3.setDeviceId(parcel$$0.readString());
    return device$$3;
  }

  /**
   * Must stay in step with readDevice; adding a field means adding it at the same position on both
   * sides.
   */
  private void writeDevice(com.elberen.walle.data.model.Device device$$5, android.os.Parcel parcel$$2, int flags)
  {
    parcel$$2.writeString(device$$5.getModelName());
    parcel$$2.writeString(device$$5.getAuthToken());
    parcel$$2.writeString(device$$5.getUserPhoneNumber());
    parcel$$2.writeString(device$$5.getGcmToken());
    parcel$$2.writeString(device$$5.getDeviceId());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public com.elberen.walle.data.model.Device getParcel() {
    return device$$0;
  }

  public static final class Creator$$5
      implements android.os.Parcelable.Creator<Device$$Parcelable>
  {


    @Override
    public Device$$Parcelable createFromParcel(Parcel parcel$$3)
    {
      return new Device$$Parcelable(parcel$$3);
    }

    @Override
    public Device$$Parcelable[] newArray(int size)
    {
      return new Device$$Parcelable[size];
    }
  }
}
