/*
 * Parses friend requests from web-service JSON, either singly or as a list, and replaces the
 * stored friend requests with a given list. Replacement first empties the friend-request table and
 * then inserts every request in one provider batch. The delete is a separate call, so a batch that
 * fails after it leaves the table empty, and that failure is only logged.
 */
package com.elberen.walle.data.factory;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.elberen.walle.data.model.FriendRequest;
import com.elberen.walle.data.provider.tables.DbFriendRequests;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FriendRequestFactory {

    private static String TAG = FriendRequestFactory.class.getSimpleName();

    /**
     * Parses FriendRequest JSONObject, constructs FriendRequest View Model
     */
    public static FriendRequest parseResult(String wsResponse) {
        Gson gsonObj = new GsonBuilder().create();
        FriendRequest friendRequest = gsonObj.fromJson(wsResponse, FriendRequest.class);
        return friendRequest;
    }

    public static List<FriendRequest> parseFriendRequestList(String wsResponse) {
        Gson gsonObj = new GsonBuilder().create();
        // The TypeToken keeps the List<FriendRequest> element type at runtime, so Gson
        // deserializes each array element as a FriendRequest.
        Type type = new TypeToken<List<FriendRequest>>() {}.getType();
        List<FriendRequest> friendRequests = gsonObj.fromJson(wsResponse, type);
        return friendRequests;
    }

    public static void batchInsertFriendRequestsIntoDb(Context context, List<FriendRequest> friendRequests) {
        // Delete any friend requests before inserting new ones
        context.getContentResolver().delete(DbFriendRequests.CONTENT_URI, null, null);

        // Each request becomes one insert of its content values; an empty list still clears the
        // table and then applies an empty batch.
        ArrayList<ContentProviderOperation> operationsList = new ArrayList<>(friendRequests.size());
        for (FriendRequest fr : friendRequests) {
            ContentProviderOperation.Builder frOperationBuilder = ContentProviderOperation.newInsert(DbFriendRequests.CONTENT_URI);
            frOperationBuilder.withValues(fr.toContentValues());
            operationsList.add(frOperationBuilder.build());
        }

        try {
            context.getContentResolver().applyBatch("com.elberen.walle.provider.WalleProvider", operationsList);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

}
