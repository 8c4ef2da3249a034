/*
 * Turns phone numbers into display names for the binders that extend it. Address-book contacts and
 * friend usernames are memoised per instance in two maps that are never cleared here. getName
 * checks the address-book contact first, then the user's own number, then a username from the
 * friends table, and finally a locale-formatted number.
 */
package com.elberen.walle.adapters.binders;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.StringRes;

import com.elberen.walle.R;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.utils.AddressBookUtils;
import com.elberen.walle.utils.PhoneUtils;

import java.util.HashMap;
import java.util.Locale;

public abstract class NameCacheViewBinder {

    private HashMap<String, AddressBookUtils.NativeContact> nameCache = new HashMap<>();
    private HashMap<String, String> usernameCache = new HashMap<>();

    protected String getName(Context context, String phoneNumber, boolean firstNameOnly, boolean firstPerson) {
        return getName(context, phoneNumber, firstNameOnly, firstPerson, R.string.me);
    }

    protected String getName(Context context, String phoneNumber, boolean firstNameOnly, boolean firstPerson, @StringRes int firstPersonPronoun) {
        String name;
        AddressBookUtils.NativeContact nativeContact = getNativeContact(context, phoneNumber);
        if (nativeContact != null) {
            // With a contact found, the own number gives the pronoun only when firstPerson is set,
            // and the number is trimmed before comparing. With firstNameOnly, "Ana Maria Lopez"
            // becomes "Ana".
            if (firstPerson && OperationUtils.getPhoneNumber(context).equals(phoneNumber.trim())) {
                name = context.getString(firstPersonPronoun);
            } else {
                name = nativeContact.getDisplayName();
                if (firstNameOnly && name.contains(" ")) {
                    name = name.split(" ")[0];
                }
            }
        } else {
            // Without a contact, the own number gives the pronoun whatever firstPerson is. The
            // friends table is queried even when that check wins.
            String username = getUsername(context, phoneNumber);
            if (OperationUtils.getPhoneNumber(context).equals(phoneNumber)) {
                name = context.getString(firstPersonPronoun);
            } else if (username != null) {
                name = username;
            } else {
                name = PhoneUtils.getDisplayFormattedPhoneNumber(context, phoneNumber, Locale.getDefault());
            }
        }
        return name;
    }

    private String getUsername(Context context, String phoneNumber) {
        String username = null;
        if(usernameCache.containsKey(phoneNumber)) {
            username = usernameCache.get(phoneNumber);
        } else {
            Cursor cursor = context.getContentResolver().query(
                    WalleContent.DbFriends.CONTENT_URI,
                    null,
                    WalleContent.DbFriends.Columns.PHONE_NUMBER.getName() + "=? AND " + WalleContent.DbFriends.Columns.USERNAME.getName() + " IS NOT NULL",
                    new String[]{phoneNumber},
                    null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    username = cursor.getString(cursor.getColumnIndex(WalleContent.DbFriends.Columns.USERNAME.getName()));
                }
                cursor.close();
            }
            // A null result is cached too, so numbers with no username are not queried again.
            usernameCache.put(phoneNumber, username);
        }
        return username;
    }

    protected AddressBookUtils.NativeContact getNativeContact(Context c, String phoneNumber) {
        AddressBookUtils.NativeContact result;
        // Using containsKey rather than a null check lets a cached miss be returned without
        // repeating the address-book lookup.
        if (nameCache.containsKey(phoneNumber)) {
            result = nameCache.get(phoneNumber);
        } else {
            result = AddressBookUtils.lookupNativeContact(c, phoneNumber);
            nameCache.put(phoneNumber, result);
        }
        return result;
    }
}
