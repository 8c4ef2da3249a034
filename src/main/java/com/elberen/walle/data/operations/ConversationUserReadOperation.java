package com.elberen.walle.data.operations;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.elberen.walle.data.provider.WalleNetUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fetches the conversation ids of one user. They are returned in a Bundle under
 * REQUEST_CONVERSATIONS.
 */
public class ConversationUserReadOperation implements RequestService.Operation {

    private static final String TAG = ConversationUserReadOperation.class.getSimpleName();

    public static final String REQUEST_CONVERSATIONS = "conversations";
    public static final String PARAM_USER_ID         = "userId";


    @Override
    public Bundle execute(Context context,
                          Request request)
            throws ConnectionException, DataException, CustomRequestException {
        Log.d(TAG, "ConversationReadOperation");

        String url = WalleNetUtils.getServerUrl(context) + "/conversationuser/";

        Log.d(TAG, "GET: " + url);

        NetworkConnection networkConnection =
                new NetworkConnection(context, url);
        networkConnection.setMethod(NetworkConnection.Method.GET);

        HashMap<String, String> headers = OperationUtils.commonHeaders(context);
        networkConnection.setHeaderList(headers);

        HashMap<String, String> params = OperationUtils.commonParams(context);
        // The request's userId is passed on unchanged as the query parameter.
        params.put(PARAM_USER_ID, request.getString(PARAM_USER_ID));
        networkConnection.setParameters(params);

        Log.d(TAG, headers.toString());
        Log.d(TAG, params.toString());

        try {
            NetworkConnection.ConnectionResult result = networkConnection.execute();
            Log.d(TAG, result.body);

            ArrayList<String>  convIdsList = new ArrayList<>();
            // The body must be a JSON array. Each element is read with getString, and the ids keep
            // the server's order.
            JSONArray     jsonArray   = new JSONArray(result.body);
            for (int i = 0; i < jsonArray.length(); i++)
                convIdsList.add(jsonArray.getString(i));

            Bundle responseBundle = new Bundle();
            responseBundle.putStringArrayList(REQUEST_CONVERSATIONS, convIdsList);

            return responseBundle;

        } catch (ConnectionException e) {
            Log.d(TAG, "ConnectionException", e);
            OperationUtils.processRequestException(e);
            throw e;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new DataException(e);
        }
    }
}
