/*
 * Holds a device's registration token, auth token, device id, owner phone number and model name,
 * each mapped from its JSON key by Gson and exposed through getters and setters.
 */
package com.elberen.walle.data.model;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.METHOD)
public class Device {
    /**
     * Filled from the device_registration_id key, not from a key matching the field name.
     */
    @SerializedName("device_registration_id")
    String gcmToken;

    @SerializedName("auth_token")
    String authToken;

    @SerializedName("device_id")
    String deviceId;

    @SerializedName("user")
    String userPhoneNumber;

    @SerializedName("name")
    String modelName;

    /**
     * Builds a three-line string from the registration token, auth token and device id;
     * userPhoneNumber and modelName are not included.
     */
    @Override
    public String toString() {
        String str1 = "GCM Token: " + gcmToken
                + "\n";
        String str2 = "Auth Token: " + authToken
                + "\n";
        String str4 = "Device Id: " + deviceId;
        return str1 + str2 + str4;
    }

    public String getGcmToken() {
        return gcmToken;
    }

    public void setGcmToken(String gcmToken) {
        this.gcmToken = gcmToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserPhoneNumber() {
        return userPhoneNumber;
    }

    public void setUserPhoneNumber(String userPhoneNumber) {
        this.userPhoneNumber = userPhoneNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
}
