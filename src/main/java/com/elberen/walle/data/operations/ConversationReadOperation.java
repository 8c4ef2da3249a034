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
import com.elberen.walle.data.factory.ConversationFactory;
import com.elberen.walle.data.model.Conversation;
import com.elberen.walle.data.provider.WalleNetUtils;

/**
 * Fetches one conversation by id and stores it in the local database.
 */
public class ConversationReadOperation implements RequestService.Operation {

    private static final String TAG = ConversationReadOperation.class.getSimpleName();
    public static final String PARAM_CONVERSATION_ID = "conversation_id";

    @Override
    public Bundle execute(Context context,
                          Request request)
            throws ConnectionException, DataException, CustomRequestException {
        Log.d(TAG, "ConversationReadOperation");

        // The id is appended straight to the path; a missing id becomes the text "null" in the
        // URL.
        String url = WalleNetUtils.getServerUrl(context) + "/conversation/" + request.getString(PARAM_CONVERSATION_ID);

        Log.d(TAG, "GET: " + url);

        // No common headers or params are set for this request.
        NetworkConnection networkConnection =
                new NetworkConnection(context, url);
        networkConnection.setMethod(NetworkConnection.Method.GET);

        try {
            NetworkConnection.ConnectionResult result = networkConnection.execute();
            Log.d(TAG, result.body);

            // Parsing and insertion run only after a successful response; only ConnectionException
            // is caught here.
            Conversation conv = ConversationFactory.parseResult(context, result.body);
            ConversationFactory.insertConversationIntoDb(context, conv);

        } catch (ConnectionException e) {
            Log.d(TAG, "ConnectionException", e);
            OperationUtils.processRequestException(e);
            throw e;
        }
        
        return null;
    }
}
