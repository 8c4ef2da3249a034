package com.elberen.walle.data.operations;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;
import com.elberen.walle.data.provider.WalleNetUtils;
import com.elberen.walle.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * Posts the phone numbers from the user's address book
 * to the server in chunks.
 *
 */
public final class ContactCreateOperation implements RequestService.Operation {
    public static final String TAG = ContactCreateOperation.class.getSimpleName();
    public static final String EXTRA_CONTACT_ID = "extraContactId";
    public static final String EXTRA_LOOKUP_KEY = "extraLookupKey";
    /**
     * Numbers are posted in groups of at most 500; for example, 1,234 collected numbers give 3
     * requests of 500, 500 and 234.
     */
    private static final int CHUNK_SIZE = 500;

    /**
     * Collects numbers for every chunk. Nothing in this class clears it, so it keeps its contents
     * for as long as the operation instance lives.
     */
    private List<String> phoneNumbersList = new ArrayList<>(CHUNK_SIZE);

    /**
     * Always requires HAS_PHONE_NUMBER=1. It narrows to one contact only when both id and lookup
     * key are non-null. It must use the same test as getSelectionArgs so the two placeholders
     * match the two args.
     */
    private String getSelectionString(String contactId, String lookupKey) {
        String queryString = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";
        if (contactId != null && lookupKey != null) {
            queryString += " AND " + ContactsContract.Contacts._ID + "=?" + " AND " + ContactsContract.Contacts.LOOKUP_KEY + " = ?";
        }
        return queryString;
    }

    /**
     * Returns null exactly when getSelectionString adds no placeholders.
     */
    private String[] getSelectionArgs(String contactId, String lookupKey) {
        String[] args = null;
        if (contactId != null && lookupKey != null) {
            args = new String[]{contactId, lookupKey};
        }
        return args;
    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        String url = WalleNetUtils.getServerUrl(context) + "/user/contact/";

        Log.d(TAG, "POST: " + url);

        NetworkConnection networkConnection = new NetworkConnection(context, url);
        networkConnection.setMethod(NetworkConnection.Method.POST);
        HashMap<String, String> headers = OperationUtils.commonHeaders(context);
        networkConnection.setHeaderList(headers);

        HashMap<String, String> params = OperationUtils.commonParams(context);
        ContentResolver cr = context.getContentResolver();

        Uri contacts = ContactsContract.Contacts.CONTENT_URI;
        String[] names = {ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY};
        // String.valueOf of an int is never null, so whether the query is narrowed depends only on
        // EXTRA_LOOKUP_KEY being set.
        String extraContactId = String.valueOf(request.getInt(EXTRA_CONTACT_ID));
        String extraLookupKey = request.getString(EXTRA_LOOKUP_KEY);

        Cursor c;
        // Sorted by primary sort key, so numbers are gathered in address-book display order.
        c = cr.query(contacts, names, getSelectionString(extraContactId, extraLookupKey), getSelectionArgs(extraContactId, extraLookupKey), ContactsContract.Contacts.SORT_KEY_PRIMARY + " ASC");


        // With no matching contacts, nothing is posted and null is returned.
        if (c.moveToFirst()) {

            String phoneNumber;
            int phoneColumnIndex;

            String countryISO = PhoneUtils.getValidatedIsoCountryCode(context);
            // Any exception while collecting is logged and swallowed; the numbers gathered up to
            // that point are still posted below.
            try {
                while(!c.isAfterLast()) {
                    // Column 0 is _ID, the first entry of the projection.
                    String contactId = c.getString(0);

                    // do query for phone number
                    String []projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                    Cursor rawPhoneNumberCursorData = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);

                    if (rawPhoneNumberCursorData.moveToFirst()) {
                        phoneColumnIndex = rawPhoneNumberCursorData.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        while(!rawPhoneNumberCursorData.isAfterLast()) {

                            phoneNumber = rawPhoneNumberCursorData.getString(phoneColumnIndex);

                            phoneNumber = PhoneUtils.getE164FormattedNumber(phoneNumber, countryISO);

                            // The normalized number is always added first. Country rules below add
                            // variants after it, so one phone row can yield several entries.
                            phoneNumbersList.add(phoneNumber);
                            // process mobile number differently based on country;
                            if ("AR".equalsIgnoreCase(countryISO)) {
                                // A "+549" number is also added without the 9, e.g.
                                // "+5491123456789" also as "+541123456789". The shortened form is
                                // what the length checks below see.
                                if (phoneNumber.startsWith("+549")) {
                                    phoneNumber = phoneNumber.replace("+549", "+54");
                                    phoneNumbersList.add(PhoneUtils.getE164FormattedNumber(context, phoneNumber));
                                }
                                String registeredPhoneNumber = OperationUtils.getPhoneNumber(context);
                                // The registered number needs at least 8 characters because
                                // substring(3, 7) reads up to index 7. The cursor must advance
                                // before continue, or the loop would never end.
                                if (registeredPhoneNumber == null || registeredPhoneNumber.length() <= 7) {
                                    rawPhoneNumberCursorData.moveToNext();
                                    continue;
                                }

                                String local_code = null;

                                // Lengths 9, 10 and 11 take a 4-, 3- or 2-character local code
                                // from the registered number after its first three characters, so
                                // each result is 13 characters long.
                                if (phoneNumber.length() == 9) {
                                    local_code = registeredPhoneNumber.substring(3, 7);
                                } else if (phoneNumber.length() ==  10) {
                                    local_code = registeredPhoneNumber.substring(3, 6);
                                } else if (phoneNumber.length() == 11) {
                                    local_code = registeredPhoneNumber.substring(3, 5);
                                }
                                if (local_code != null) {
                                    phoneNumber = phoneNumber.replace("+54", "+54"+ local_code);
                                    phoneNumbersList.add(PhoneUtils.getE164FormattedNumber(context, phoneNumber));
                                }
                            }
                            else if ("BR".equalsIgnoreCase(countryISO)) {
                                // Only "+55" numbers of 11 or 12 characters get the local code.
                                // The two characters at positions 3 and 4 of the registered number
                                // are used.
                                if ( phoneNumber.startsWith("+55") && (phoneNumber.length() == 11 || phoneNumber.length() == 12)) {
                                    String registeredPhoneNumber = OperationUtils.getPhoneNumber(context);
                                    if (registeredPhoneNumber == null || registeredPhoneNumber.length() <= 6 ) {
                                        rawPhoneNumberCursorData.moveToNext();
                                        continue;
                                    }

                                    String local_code = registeredPhoneNumber.substring(3, 5);

                                    // The local code adds 2 characters: 11 becomes 13 and 12
                                    // becomes 14.
                                    phoneNumber = phoneNumber.replace("+55", "+55"+ local_code);
                                    phoneNumbersList.add(PhoneUtils.getE164FormattedNumber(context, phoneNumber));
                                    // Only the 13-character form also gets a variant with a 9
                                    // after the local code, giving 14 characters.
                                    if (phoneNumber.length() == 13) {
                                        phoneNumber = phoneNumber.replace("+55"+ local_code, "+55"+ local_code + "9");
                                        phoneNumbersList.add(PhoneUtils.getE164FormattedNumber(context, phoneNumber));
                                    }
                                }
                            }
                            else if ("MX".equalsIgnoreCase(countryISO)) {
                                // Each Mexican number also gets its other form. "+521…" is added
                                // as "+52…", and any other "+52…" is added as "+521…".
                                if (phoneNumber.startsWith("+521")) {
                                    phoneNumber = phoneNumber.replace("+521", "+52");
                                    phoneNumbersList.add(PhoneUtils.getE164FormattedNumber(context, phoneNumber));
                                }
                                else if (phoneNumber.startsWith("+52")) {
                                    phoneNumber = phoneNumber.replace("+52", "+521");
                                    phoneNumbersList.add(PhoneUtils.getE164FormattedNumber(context, phoneNumber));
                                }
                            }

                            // Must run on every path that reaches the end of the loop body, or the
                            // inner loop never ends.
                            rawPhoneNumberCursorData.moveToNext();
                        }
                    }
                    // Each contact's phone cursor is closed before moving to the next contact.
                    rawPhoneNumberCursorData.close();

                    c.moveToNext();
                }
                c.close();
            } catch(Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }

            // Rounds up, e.g. 1,001 numbers give 3 cycles. Zero numbers give 0 cycles, so no
            // request is sent and getContactsString is never called on an empty list.
            int contactsCycles = (int) Math.ceil(phoneNumbersList.size() / ((float) CHUNK_SIZE));
            Log.d(TAG, "Number of contacts: " + phoneNumbersList.size() +
                        "\t Cycles: " + contactsCycles);

            for (int i = 0; i < contactsCycles; i++) {
                String contactString = getContactsString(i);
                // The same params map and connection are reused; phone_numbers is overwritten for
                // each chunk.
                params.put("phone_numbers", contactString);
                networkConnection.setParameters(params);
                Log.d(TAG, headers.toString());
                Log.d(TAG, params.toString());

                try {
                    NetworkConnection.ConnectionResult result = networkConnection.execute();
                    Log.d(TAG, result.body);

                } catch (ConnectionException e) {
                    Log.d(TAG, "ConnectionException", e);
                    // A failed chunk stops the loop. Earlier chunks stay posted, later ones are
                    // not sent, and the exception reaches the caller.
                    OperationUtils.processRequestException(e);
                    throw e;
                }
            }
        }

        return null;
    }

    /**
     * Joins chunk chunkInd with commas. With 1,001 numbers, chunk 2 holds only index 1000.
     * Requires chunkInd below the cycle count: an empty chunk would make substring(0, -1) throw.
     */
    private String getContactsString(int chunkInd) {
        String phoneNumberList = "";
        int endInd;

        int startInd = chunkInd * CHUNK_SIZE;
        endInd = Math.min((startInd + CHUNK_SIZE), phoneNumbersList.size());

        List<String> subList = phoneNumbersList.subList(startInd, endInd);
        for(String number : subList) {
            phoneNumberList += number + ",";
        }

        // Drops the trailing comma.
        phoneNumberList = phoneNumberList.substring(0, phoneNumberList.length() - 1);

        return phoneNumberList;
    }
}
