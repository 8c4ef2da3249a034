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
import com.google.gson.Gson;
import com.elberen.walle.data.factory.MessageFactory;
import com.elberen.walle.data.model.Message;
import com.elberen.walle.data.provider.WalleNetUtils;
import com.elberen.walle.utils.SharedPrefsConfig;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fetches messages with since_id set from getLastMessageId and inserts them into the database.
 */
public class MessageListOperation implements RequestService.Operation {

    private static final String TAG = MessageListOperation.class.getSimpleName();
    public static final String PARAM_SINCE_ID = "since_id";

    @Override
    public Bundle execute(Context context,
                          Request request)
            throws ConnectionException, DataException, CustomRequestException {

        String url = WalleNetUtils.getServerUrl(context) + "/message/";
        Log.d(TAG, "GET: " + url);
        NetworkConnection networkConnection = new NetworkConnection(context, url);
        networkConnection.setMethod(NetworkConnection.Method.GET);

        HashMap<String, String> headers = OperationUtils.commonHeaders(context);
        networkConnection.setHeaderList(headers);

        HashMap<String, String> params = OperationUtils.commonParams(context);
        long lastId = OperationUtils.getLastMessageId(context);
        params.put(PARAM_SINCE_ID, String.valueOf(lastId));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        networkConnection.setParameters(params);

        Log.d(TAG, headers.toString());
        Log.d(TAG, params.toString());

        try {
            NetworkConnection.ConnectionResult result = networkConnection.execute();
            Log.d(TAG, result.body);

            List<Message> messages =
                    MessageFactory.parseMessageList(context, new JSONArray(result.body));

            // Read only after parsing succeeds, so a JSON error leaves the first-poll flag unset
            // and the next run is still treated as first.
            boolean hasPolledMessages =
                    prefs.getBoolean(SharedPrefsConfig.HAS_POLLED_MESSAGES, false);

            //if it's the first time that we are fetching messages
            if(!hasPolledMessages) {
                // The flag is set before insertion, so a later insert failure does not reset it.
                prefs.edit().putBoolean(SharedPrefsConfig.HAS_POLLED_MESSAGES, true).apply();

                //store a single unread message in the preferences
                if(messages.size() == 1 && !messages.get(0).isRead()) {
                    Gson gson = new Gson();
                    String msgJson = gson.toJson(messages.get(0));
                    prefs.edit().putString("messageToSelf", msgJson).apply();
                }
            }

            // Runs after the preference handling, on every successful parse.
            MessageFactory.batchInsertMessagesIntoDb(context, messages);

        } catch (ConnectionException e) {
            Log.d(TAG, "ConnectionException", e);
            OperationUtils.processRequestException(e);
            throw e;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new DataException(e);
        }
        
        return null;
    }
}
