package com.elberen.walle.data.response;

import com.google.gson.annotations.SerializedName;

public class UserContactUsernameGetResponse {

    @SerializedName("username")
    String username;

    public String getUsername() {
        return username;
    }
}
