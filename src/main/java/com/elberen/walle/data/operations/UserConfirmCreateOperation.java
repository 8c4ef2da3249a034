/*
 * Asks the server to confirm the stored user by posting only the common headers and parameters to
 * that user's confirm path. It reports status true once the reply parses as a JSON object with an
 * id. A reply that does not gives a null result, and connection errors are rethrown after the
 * shared 403 check.
 */
package com.elberen.walle.data.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.elberen.walle.data.provider.WalleNetUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request a confirmation for a new user.
 *
 */
public class UserConfirmCreateOperation implements RequestService.Operation {

    private static final String TAG = UserConfirmCreateOperation.class.getSimpleName();

    public static final String RESULT_STATUS = "status";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException,
            DataException, CustomRequestException {

        // Get stored server user id
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to -1 when no id is saved; id 42 yields /user/42/confirm/ after the base URL.
        Long serverUserId = sharedPrefs.getLong("userId", -1L);

        // Url
        String url = WalleNetUtils
                .getServerUrl(context)
                + "/user/{pk}/confirm/".replace("{pk}", serverUserId.toString());

        Log.d(TAG, "POST: " + url);

        NetworkConnection networkConnection = new NetworkConnection(context, url);
        networkConnection.setMethod(NetworkConnection.Method.POST);

        HashMap<String, String> headersMap = OperationUtils.commonHeaders(context);
        networkConnection.setHeaderList(headersMap);

        HashMap<String, String> parametersMap = OperationUtils.commonParams(context);

        networkConnection.setParameters(parametersMap);

        // Only keys are logged; values carry the auth token
        Log.d(TAG, headersMap.keySet().toString());
        Log.d(TAG, parametersMap.keySet().toString());

        NetworkConnection.ConnectionResult result = null;

        try {
            result = networkConnection.execute();

            Log.d(TAG, result.body);

            Bundle resultBundle;
            JSONObject jsonObject = null;

            // Throws JSONException when the body is not a JSON object, which skips to the null
            // return.
            jsonObject = new JSONObject(result.body);

            // getString throws when id is absent, so a reply without it also ends in the null
            // return.
            jsonObject.getString("id"); // parsed but not used

            resultBundle = new Bundle();
            resultBundle.putBoolean(RESULT_STATUS, true);
            return resultBundle;

        }
        catch (ConnectionException e) {
            Log.d(TAG, "ConnectionException", e);

            // Posts the version event for a minimum-version 403 before rethrowing.
            OperationUtils.processRequestException(e);

            // re-throw ConnectionExceptions so they are treated as errors
            throw e;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only after a JSONException.
        return null;

    }

}
