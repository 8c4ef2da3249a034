/*
 * Holds the values Gson reads from a confirm-code reply; annotated fields take the snake_case JSON
 * keys named in their annotations.
 */
package com.elberen.walle.data.response;

import com.google.gson.annotations.SerializedName;

public class UserConfirmCodePostResponse {

    @SerializedName("auth_token")
    public String authToken;

    public String name;

    @SerializedName("username")
    public String username;

    @SerializedName("device_registration_id")
    public String deviceRegistrationId;

    @SerializedName("device_id")
    public String deviceId;

    public String user;

}
