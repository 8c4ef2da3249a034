package com.elberen.walle.data.operations;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.elberen.walle.MainActivity;
import com.elberen.walle.R;
import com.elberen.walle.data.factory.ContactFactory;
import com.elberen.walle.data.model.Contact;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.data.provider.WalleNetUtils;
import com.elberen.walle.services.LookupWalleContactsService;
import com.elberen.walle.utils.AddressBookUtils;
import com.elberen.walle.utils.PhoneUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Fetches the user's contacts from the server, stores those not already known as friends, and
 * notifies the user about them.
 */
public class ContactReadOperation implements RequestService.Operation {

    private static final String TAG = ContactReadOperation.class.getSimpleName();
    /**
     * This number is stored like any other contact but is never mentioned in the join
     * notification.
     */
    public static final String JANE_PHONE_NUMBER = "+15555550100";


    @Override
    public Bundle execute(Context context,
                          Request request)
            throws ConnectionException, DataException, CustomRequestException {
        Log.d(TAG, "ConversationReadOperation");

        String url = WalleNetUtils.getServerUrl(context) + "/user/contact/";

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

            // Only ConnectionException is handled here. It is passed to processRequestException
            // and rethrown.
            List<Contact> contactList = ContactFactory.parseContactList(context, result.body);
            processContactsList(context, contactList);

        } catch (ConnectionException e) {
            Log.d(TAG, "ConnectionException", e);
            OperationUtils.processRequestException(e);
            throw e;
        }
        
        return null;
    }

    /**
     * Mutates the caller's list. List.remove drops only the first element equal to a Contact
     * holding just that number, so matching depends on Contact's equality and later duplicates
     * stay.
     */
    public static void processContactsList(Context context, List<Contact> contactList) {
        //delete known friends from list
        Cursor dbCursor = context.getContentResolver().query(WalleContent.DbFriends.CONTENT_URI, null, null, null, null);
        // With a null cursor no friends are filtered out.
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                int phoneNumberPosition = dbCursor.getColumnIndex(WalleContent.DbFriends.Columns.PHONE_NUMBER.getName());
                do {
                    String num = dbCursor.getString(phoneNumberPosition);
                    Contact tmp = new Contact();
                    tmp.setPhoneNumber(num);
                    contactList.remove(tmp);
                } while (dbCursor.moveToNext());
            }
            dbCursor.close();
        }

        // insert the remaining new contacts and notify the user about them
        if (!contactList.isEmpty()) {
            // Insertion happens before notifyUser removes the user's own number and
            // JANE_PHONE_NUMBER, so those are still stored.
            ContactFactory.batchInsertContacts(context, contactList);
            notifyUser(context, contactList);
        }
        // The fetch time is recorded and the lookup service started even when nothing new arrived.
        AddressBookUtils.setLastContactsFetchedTime(context);
        // Kick off service to look up contacts.
        LookupWalleContactsService.startLookupContacts(context);
    }

    /**
     * Builds a Contact with only a phone number, used purely as a removal key.
     */
    private static Contact getContactFromPhoneNumber(String phoneNumber) {
        Contact con = new Contact();
        con.setPhoneNumber(phoneNumber);
        return con;
    }

    /**
     * Also mutates the caller's list.
     */
    private static void notifyUser(Context context, List<Contact> contactList) {
        // Do not notify about the user's own number.
        contactList.remove(getContactFromPhoneNumber(OperationUtils.getPhoneNumber(context)));
        // Do not notify about JANE_PHONE_NUMBER.
        contactList.remove(getContactFromPhoneNumber(JANE_PHONE_NUMBER));

        // If only excluded numbers had joined, no notification is shown.
        if (contactList.size() != 0) {
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);

            Intent notificationIntent = new Intent(context, MainActivity.class);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(context.getString(R.string.new_trumpit_friends))
                            .setContentText(generateFriendsJoinedText(context,contactList))
                            .setAutoCancel(true);
            mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            mBuilder.setContentIntent(contentIntent);
            // Fixed id 2: a newer join notification replaces the previous one instead of stacking.
            mNotificationManager.notify(2, mBuilder.build());

        }
    }

    /**
     * Requires a non-empty list because get(0) is read. The first contact is named, with its
     * formatted number as fallback. Three contacts give "Name and 2 others have joined …!".
     */
    private static String generateFriendsJoinedText(Context context, List<Contact> contactList) {
        String message;
        String name = AddressBookUtils.lookupContactName(context,
                contactList.get(0).getPhoneNumber());
        if (name == null) {
            name = PhoneUtils.getDisplayFormattedPhoneNumber(context,
                    contactList.get(0).getPhoneNumber(),
                    Locale.getDefault());
        }
        if (contactList.size() == 1) {
            message = name + " has joined " + context.getString(R.string.app_name) + "!";
        } else if (contactList.size() == 2) {
            // Add another message for just a single other contact who has joined.
            message = name + " and 1 other have joined " + context.getString(R.string.app_name) + "!";
        } else {
            message = name + " and " + (contactList.size() - 1) + " others have joined " +
                    context.getString(R.string.app_name) + "!";
        }
        return message;
    }
}
