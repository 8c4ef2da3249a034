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

import java.util.HashMap;

/**
 * Sends a GET to "/conversation/" with common headers and params. The response is only logged and
 * null is returned.
 */
public class DefaultOperation implements RequestService.Operation {

    private static final String TAG = DefaultOperation.class.getSimpleName();

    @Override
    public Bundle execute(Context context,
                          Request request)
            throws ConnectionException, DataException, CustomRequestException {
        Log.d(TAG, "ConversationReadOperation");

        String url = WalleNetUtils.getServerUrl(context) + "/conversation/";

        Log.d(TAG, "GET: " + url);

        NetworkConnection networkConnection =
                new NetworkConnection(context, url);
        networkConnection.setMethod(NetworkConnection.Method.GET);

        HashMap<String, String> headers = OperationUtils.commonHeaders(context);
        networkConnection.setHeaderList(headers);

        HashMap<String, String> params = OperationUtils.commonParams(context);
        networkConnection.setParameters(params);

        Log.d(TAG, headers.toString());
        Log.d(TAG, params.toString());

        try {
            NetworkConnection.ConnectionResult result = networkConnection.execute();
            Log.d(TAG, result.body);

        } catch (ConnectionException e) {
            Log.d(TAG, "ConnectionException", e);
            OperationUtils.processRequestException(e);
            throw e;
        }
        
        return null;
    }
}
