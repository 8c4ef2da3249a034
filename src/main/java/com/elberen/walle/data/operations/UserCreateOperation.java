/*
 * Creates the user on the server and saves the returned server user id and username for later
 * calls. It posts the common headers and parameters plus a first and last name taken from the
 * profile contact, an email guessed from accounts or the profile, and the phone number passed in
 * the request. Analytics events mark the start, finish and failure of the request. Connection
 * errors are rethrown after the shared 403 check.
 */
package com.elberen.walle.data.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.elberen.walle.analytics.LocalyticsUtils;
import com.elberen.walle.data.factory.UserFactory;
import com.elberen.walle.data.model.User;
import com.elberen.walle.data.provider.WalleNetUtils;
import com.elberen.walle.utils.WalleUtils;

import java.util.HashMap;

public class UserCreateOperation implements RequestService.Operation {

    private static final String TAG = UserCreateOperation.class.getSimpleName();

    private static final String PARAM_FACEBOOK_ID = "facebook_id";
    private static final String PARAM_FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
    private static final String PARAM_FIRST_NAME = "first_name";
    private static final String PARAM_LAST_NAME = "last_name";
    private static final String PARAM_EMAIL = "email";
    /**
     * Key the caller puts the phone number under in the Request; its value also replaces the phone
     * number commonParams read from preferences.
     */
    public static final String PARAM_PHONE_NUMBER = "phone_number";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException,
            DataException, CustomRequestException {

        // Localytics
        LocalyticsUtils.tagFirstTimeEvent(context, "Debug_StartingUserCreateRequest");

        Log.d(TAG, "UserCreateOperation");

        // Url
        String url = WalleNetUtils
                .getServerUrl(context)
                + "/user/";

        Log.d(TAG, "POST: " + url);

        NetworkConnection networkConnection = new NetworkConnection(context, url);
        networkConnection.setMethod(NetworkConnection.Method.POST);

        HashMap<String, String> headersMap = OperationUtils.commonHeaders(context);
        networkConnection.setHeaderList(headersMap);

        HashMap<String, String> parametersMap = OperationUtils.commonParams(context);
        String userFullName = OperationUtils.getUserNameFromContact(context);
        // A name without a space sends neither name field. Otherwise the first word becomes the
        // first name and everything after the first space, trimmed, becomes the last name: A B C
        // gives first A and last B C.
        if (userFullName != null && userFullName.contains(" ")) {
            parametersMap.put(PARAM_FIRST_NAME, userFullName.split(" ", 2)[0]);
            parametersMap.put(PARAM_LAST_NAME, userFullName.substring(userFullName.indexOf(" ")).trim());
        }
        // May be null when no account or profile email is found.
        parametersMap.put(PARAM_EMAIL, OperationUtils.getUserEmail(context));
        parametersMap.put(PARAM_PHONE_NUMBER, request.getString(PARAM_PHONE_NUMBER));

        networkConnection.setParameters(parametersMap);

        // Only keys are logged; values carry the auth token
        Log.d(TAG, headersMap.keySet().toString());
        Log.d(TAG, parametersMap.keySet().toString());

        NetworkConnection.ConnectionResult result;

        try {
            result = networkConnection.execute();

            Log.d(TAG, result.body);

            // Localytics
            LocalyticsUtils.tagFirstTimeEvent(context, "Debug_FinishedUserCreateRequest");

            User user = UserFactory.parseResult(result.body);

            // Save user in the app shared prefs
            SharedPreferences sharedPrefs = WalleUtils.getDefaultSharedPrefs(context);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // Saved under userId, the key name the confirm operations read to build their paths.
            editor.putLong("userId", user.getServerUserId());
            // When the reply has no username, the key is left untouched, so any earlier value
            // stays in place.
            if (user.getUsername() != null) {
                editor.putString("userUsername", user.getUsername());
            }
            editor.apply();

            Log.d(TAG, "User: " + user);

            Bundle resultBundle = new Bundle();

            // The operation hands back null on success; the outcome is kept in the saved
            // preferences.
            return null;
        } catch (ConnectionException e) {
            Log.d(TAG, "ConnectionException", e);

            // Posts the version event for a minimum-version 403 before tagging the failure and
            // rethrowing.
            OperationUtils.processRequestException(e);

            // Localytics
            LocalyticsUtils.tagFirstTimeEvent(context, "Debug_FailedUserCreateRequest");

            // re-throw ConnectionExceptions so they are treated as errors
            throw e;

        }
    }

}
