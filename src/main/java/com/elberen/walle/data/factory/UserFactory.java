/*
 * Deserializes a web-service JSON response into a User using a fresh Gson instance; the single
 * static parser keeps no state between calls.
 */
package com.elberen.walle.data.factory;

import com.foxykeep.datadroid.exception.DataException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elberen.walle.data.model.User;

public class UserFactory {

    private static String TAG = UserFactory.class.getSimpleName();


    /**
     * Parses User JSONObject, constructs User View Model
     */
    public static User parseResult(String wsResponse) throws DataException {
        Gson gson = new GsonBuilder().create();
        User user = gson.fromJson(wsResponse, User.class);
        return user;
    }
}
