/*
 * Collects helpers shared by the request operations: it builds the identity headers and body
 * parameters sent with each server call from default shared preferences and the secure device id,
 * reads the app version, finds the highest stored server message id, and turns a parameter map
 * into a JSON body. It also posts a version-not-supported event for one kind of 403 reply, and
 * guesses the user's email and name from device accounts and the profile contact. Every method is
 * static and keeps no state of its own; the data it reads lives in shared preferences and content
 * providers.
 */
package com.elberen.walle.data.operations;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.events.VersionNotSupportedEvent;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class OperationUtils {

    private static final String TAG = OperationUtils.class.getSimpleName();

    /**
     * Sends phone number, device id and auth token as headers; the phone number and token fall
     * back to empty strings when nothing is saved, so those two are never null.
     */
    public static HashMap<String, String> commonHeaders(Context context) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Trumpit-Phone-Number", getPhoneNumber(context));
        headers.put("Trumpit-Device-Id", getDeviceId(context));
        headers.put("Trumpit-Auth-Token", getAuthToken(context));

        return headers;
    }

    /**
     * Request variant: a missing GCM token stays in the map as a null value.
     */
    public static HashMap<String, String> commonParams(Context context) {
        return commonParams(context, true);
    }

    /**
     * Builds the body parameters from the same identity values plus GCM token, app version and
     * default locale (for example en_US). Callers add their own keys afterwards, and a later put
     * under the same key replaces the value set here.
     */
    public static HashMap<String, String> commonParams(Context context, boolean forRequest) {
        HashMap<String, String> params = new HashMap<String, String>();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        params.put("device_id", getDeviceId(context));
        params.put("device_gcm_token", sharedPrefs.getString(
                "gcmToken", null));
        params.put("auth_token", getAuthToken(context));
        params.put("phone_number", getPhoneNumber(context));
        params.put("app_version", getAppVersion(context));
        params.put("locale", Locale.getDefault().toString());

        if (!forRequest) {
            params.values().remove(null);
        }

        return params;
    }

    /**
     * Reads versionName for this app's own package; if the lookup fails, the error is logged and
     * the literal 1.0.0 is returned instead.
     */
    public static String getAppVersion(Context context) {
        String versionName;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Unable to get version", e);
            versionName = "1.0.0";
        }
        return versionName;
    }

    /**
     * Token the confirm-code operation saves under deviceAuthToken; empty string until one is
     * saved.
     */
    public static String getAuthToken(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString("deviceAuthToken", "");
    }

    /**
     * ANDROID_ID from secure settings, read fresh on each call.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Empty string when no phone number has been saved.
     */
    public static String getPhoneNumber(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String phoneNumber = sharedPrefs.getString("phoneNumber", "");
        return phoneNumber;
    }

    /**
     * Returns the largest server message id in the local message table, or 0 when there are no
     * rows or the query yields no cursor.
     */
    public static long getLastMessageId(Context c) {
        long lastMessageId = 0;
        // The sort-order string carries LIMIT 1, so only the single highest-id row is asked for.
        Cursor cr = c.getContentResolver()
                .query(WalleContent.Dbmessages.CONTENT_URI,
                        new String[]{WalleContent.Dbmessages.Columns.SERVER_MESSAGE_ID.getName()},
                        null,
                        null,
                        WalleContent.Dbmessages.Columns.SERVER_MESSAGE_ID.getName() + " DESC LIMIT 1");
        if (cr != null) {
            if (cr.moveToFirst()) {
                lastMessageId = cr.getLong(cr.getColumnIndex(WalleContent.Dbmessages.Columns.SERVER_MESSAGE_ID.getName()));
            }
            // Closed whether or not a row was found, so the cursor is always released.
            cr.close();
        }

        Log.d(TAG, "Last Message Id");
        return lastMessageId;
    }


    /**
     * Copies each entry into a JSON object and returns its text. A failing entry is printed and
     * skipped so the rest still go out, and Android's JSONObject drops any key whose value is
     * null.
     */
    public static String getJsonForPostBody(HashMap<String, String> params) {
        JSONObject jsonParams = new JSONObject();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                jsonParams.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonParams.toString();
    }

    /**
     * Only a 403 whose message is a JSON object with detail equal to minimum_app_version posts a
     * VersionNotSupportedEvent on the default bus. Other status codes are ignored, and a message
     * that is not JSON is printed and ignored. Callers still rethrow the exception themselves.
     */
    public static void processRequestException(ConnectionException e) {
        String detailString;
        JSONObject detailJsonObject;
        if (e.getStatusCode() == 403) {
            try {
                detailJsonObject = new JSONObject(e.getMessage());
                if (detailJsonObject.has("detail")) {
                    detailString = detailJsonObject.getString("detail");
                    if ("minimum_app_version".equals(detailString)) {
                        EventBus.getDefault().post(new VersionNotSupportedEvent());
                    }

                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns null when neither source yields an address.
     */
    public static String getUserEmail(Context c) {
        String userEmail = getUserEmailFromAccounts(c);

        // If none was found, try to get it from the Me contact
        if (userEmail == null) {
            userEmail = getUserEmailFromMeContact(c);
        }

        return userEmail;
    }


    /**
     * Keeps the first account name that matches the platform email pattern, but lets a later name
     * containing gmail replace it while the kept one lacks gmail. With a non-gmail match followed
     * by two gmail ones, the first gmail one wins.
     */
    private static String getUserEmailFromAccounts(Context c) {
        String userEmail = null;

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(c).getAccounts();
        for (Account account : accounts) {
            // Prefer a gmail address over any other email-looking account name
            if (account.name != null && emailPattern.matcher(account.name).matches()) {
                if (userEmail == null || (!userEmail.contains("gmail") && account.name.contains("gmail"))) {
                    userEmail = account.name;
                }
            }
        }
        return userEmail;
    }


    private static String getUserEmailFromMeContact(Context c) {
        String userEmail = null;
        // Points at the data rows of the device owner's profile contact, filtered to email rows
        // with the primary row sorted first.
        Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        String selection = ContactsContract.Contacts.Data.MIMETYPE + " = ?";
        String sortOrder = ContactsContract.Contacts.Data.IS_PRIMARY + " DESC";
        String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
        Cursor cursor = c.getContentResolver().query(uri, null, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // data1 is the column that holds the address in email data rows.
                userEmail = cursor.getString(cursor.getColumnIndex("data1"));
            }
            cursor.close();
        }

        return userEmail;
    }

    /**
     * Same profile query as the email lookup but for structured-name rows; returns display_name of
     * the first row, primary first, or null if there is none.
     */
    public static String getUserNameFromContact(Context c) {
        String userName = null;
        Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        String selection = ContactsContract.Contacts.Data.MIMETYPE + " = ?";
        String sortOrder = ContactsContract.Contacts.Data.IS_PRIMARY + " DESC";
        String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
        Cursor cursor = c.getContentResolver().query(uri, null, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                userName = cursor.getString(cursor.getColumnIndex("display_name"));
            }
            cursor.close();
        }

        return userName;
    }
}
