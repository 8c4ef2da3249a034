/*
 * Builds contact lists for display and hands each out as a deferred RxJava Observable: app friends
 * read from the WalleContent friends table, address-book numbers that are not among those friends,
 * and a few recent group conversations read from the messages table. Each worker method reads the
 * Context from a WeakReference and returns an empty or partial list once that Context has been
 * collected. The non-friends list can take the friends list as a filter, so callers that want
 * friends excluded must obtain the friends list first.
 */
package com.elberen.walle.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.util.Log;

import com.elberen.walle.adapters.WalleContactsArrayAdapter;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.data.provider.WalleContent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;

public class ContactsUtils {
    private static final String TAG = ContactsUtils.class.getSimpleName();

    /**
     * Observable.defer postpones the content-provider queries until subscription and repeats them
     * for every subscriber; each subscription emits one list and then completes.
     */
    public Observable<List<WalleContactsArrayAdapter.NamedContact>> geFriendsObservable(
            WeakReference<Context> weakRefContext) {
        return Observable.defer(
                () -> Observable.just(getTrumpitFriends(weakRefContext)));
    }
    /**
     * When trumpitFriends is null, nothing is filtered out; passing the list emitted by
     * geFriendsObservable removes contacts that are already friends.
     */
    public Observable<List<WalleContactsArrayAdapter.NamedContact>> getNonFriendsObservable(
            WeakReference<Context> weakRefContext,
            @Nullable List<WalleContactsArrayAdapter.NamedContact> trumpitFriends) {
        return Observable.defer(
                () -> Observable.just(getNonTrumpitContacts(weakRefContext, trumpitFriends)));
    }

    public Observable<List<WalleContactsArrayAdapter.RecentContact>> getGroupsObservable(
            WeakReference<Context> weakRefContext) {
        return Observable.defer(
                () -> Observable.just(getRecentGroups(weakRefContext)));
    }

    /**
     * Returns friends sorted by NamedContact's natural ordering. The list is empty if the Context
     * is gone before the query or if the resolver returns a null cursor.
     */
    private List<WalleContactsArrayAdapter.NamedContact> getTrumpitFriends(
            WeakReference<Context> weakRefContext) {
        List<WalleContactsArrayAdapter.NamedContact> namedContactList = new ArrayList<>();

        Cursor friendsCursor = null;
        Context context = weakRefContext.get();
        if (context != null) {
            // Exclude the service number and the user's own number.
            friendsCursor = context.getContentResolver().query(
                    WalleContent.DbFriends.CONTENT_URI, null,
                    WalleContent.DbFriends.Columns.PHONE_NUMBER.getName() + "!=? AND "
                            + WalleContent.DbFriends.Columns.PHONE_NUMBER.getName() + "!=?",
                    new String[]{"+15555550100",
                            OperationUtils.getPhoneNumber(context)},
                    null);
        }

        if (friendsCursor != null) {
            while (friendsCursor.moveToNext()) {
                // The weak reference is re-read on every row, so if the Context is collected
                // mid-scan the remaining rows are skipped, but the cursor is still drained and
                // closed.
                Context context1 = weakRefContext.get();
                if (context1 != null) {
                    String number =
                            friendsCursor.getString(friendsCursor.getColumnIndex(
                                    WalleContent.DbFriends.Columns.PHONE_NUMBER.getName()));
                    WalleContactsArrayAdapter.NamedContact nc = new WalleContactsArrayAdapter.NamedContact();
                    // nativeContact is null for numbers missing from the address book; the name
                    // lookup is then given null, and the id and lookup key stay unset.
                    AddressBookUtils.NativeContact nativeContact = AddressBookUtils.lookupNativeContact(context1, number);
                    nc.setName(AddressBookUtils.lookupContactName(context1, number, nativeContact));
                    nc.setPhoneNumber(number);
                    if (nativeContact != null) {
                        nc.setId(String.valueOf(nativeContact.getId()));
                        nc.setLookupKey(nativeContact.getLookupKey());
                    }
                    namedContactList.add(nc);
                }
            }
            friendsCursor.close();
        }
        Collections.sort(namedContactList);

        return namedContactList;
    }

    /**
     * Walks messages newest first and keeps the first row of each distinct positive conversation
     * id that has more than one number. It stops after four groups or after 501 rows, whichever
     * comes first.
     */
    private List<WalleContactsArrayAdapter.RecentContact> getRecentGroups(
            WeakReference<Context> weakRefContext) {
        List<WalleContactsArrayAdapter.RecentContact> recentContacts;
        Context context = weakRefContext.get();

        if (context == null) {
            recentContacts = new ArrayList<>();
        }
        else {
            int count = 0;
            int recentCount = 0;
            String[] projectionText = new String[]{WalleContent.Dbmessages.Columns._ID.getName(),
                    WalleContent.Dbmessages.Columns.CONVERSATION_ID.getName(),
                    WalleContent.Dbmessages.Columns.MODIFIED_TIME.getName()};
            String order =WalleContent.Dbmessages.Columns.MODIFIED_TIME.getName()  + " DESC ";
            Cursor cursor = context.getContentResolver().query
                    (WalleContent.Dbmessages.CONTENT_URI, projectionText,
                            WalleContent.Dbmessages.Columns.SENDER_ID.getName() + " != ?",
                            new String[]{"+15555550100"}, order);

            List<String> convIdsSeen = new ArrayList<>();
            recentContacts = new ArrayList<>();

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String convId = cursor.getString(
                            cursor.getColumnIndex(WalleContent.Dbmessages.Columns.CONVERSATION_ID.getName()));
                    // Duplicate ids are rejected by the contains check before parsing. Ids that
                    // parse to zero or less are skipped, and a non-numeric id makes Long.parseLong
                    // throw NumberFormatException.
                    if (!convIdsSeen.contains(convId) && Long.parseLong(convId) > 0) {
                        convIdsSeen.add(convId);
                        WalleContactsArrayAdapter.RecentContact rc =
                                new WalleContactsArrayAdapter.RecentContact(context.getApplicationContext(), convId);
                        // Only conversations with more than one participant count as groups.
                        if (rc.getNumbers() != null && rc.getNumbers().size() > 1) {
                            recentContacts.add(rc);
                            recentCount++;

                            // Example: adding the fourth group raises recentCount to 4, so 4 > 3
                            // ends the loop. The break leaves only the while loop, so the cursor
                            // is still closed below.
                            if (recentCount > 3) break;
                        }
                    }
                    // count rises for every row scanned, including duplicates and rejected
                    // conversations. After row 501, count is 501, which is over 500, and the scan
                    // stops.
                    count++;

                    if (count > 500) break;
                }

                cursor.close();
            }

            Log.v(TAG, "Recent contacts size: " + recentContacts.size());
        }
        return recentContacts;
    }

    /**
     * Each number is looked up in the address book before the friend check, so numbers that are
     * filtered out still cost lookups. Filtering relies on NamedContact's equals against the
     * friends list.
     */
    private List<WalleContactsArrayAdapter.NamedContact> getNonTrumpitContacts(
            WeakReference<Context> weakRefContext,
            @Nullable List<WalleContactsArrayAdapter.NamedContact> trumpitFriends) {

        List<WalleContactsArrayAdapter.NamedContact> remainingContacts = new ArrayList<>();
        Set<String> allContacts = getAllContacts(weakRefContext);
        for (String contactNumber : allContacts) {
            Context context = weakRefContext.get();
            if (context != null) {
                WalleContactsArrayAdapter.NamedContact nc = new WalleContactsArrayAdapter.NamedContact();
                AddressBookUtils.NativeContact nativeContact = AddressBookUtils.lookupNativeContact(context, contactNumber);
                nc.setName(AddressBookUtils.lookupContactName(context, contactNumber, nativeContact));
                nc.setPhoneNumber(contactNumber);
                // Unlike the friend rows built in getTrumpitFriends, these rows are tagged
                // REMAINING_CONTACT.
                nc.setRowType(WalleContactsArrayAdapter.RowType.REMAINING_CONTACT);
                if (nativeContact != null) {
                    nc.setId(String.valueOf(nativeContact.getId()));
                    nc.setLookupKey(nativeContact.getLookupKey());
                }
                // continue skips the add for a number that matches a friend.
                if (trumpitFriends != null && trumpitFriends.contains(nc)) continue;
                remainingContacts.add(nc);
            }
        }
        return remainingContacts;
    }

    /**
     * Collects one phone number per contact that has a phone, ordered by TIMES_CONTACTED
     * descending. The LinkedHashSet keeps that order while dropping repeated number strings; the
     * same number written in a different format stays as a separate entry.
     */
    private Set<String> getAllContacts(WeakReference<Context> weakRefContext) {
        Set<String> allContacts = new LinkedHashSet<>();
        Cursor cursor = null;
        ContentResolver cr = null;

        Context context = weakRefContext.get();
        if (context != null) {
            cr = context.getContentResolver();
            // This is the whole address-book contact table filtered to entries with a phone
            // number. Phone numbers come from a separate per-contact query below.
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1", null,
                    ContactsContract.Contacts.TIMES_CONTACTED + " DESC");
        }

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.Contacts._ID));
                // This issues one query per contact. cr is non-null here because cursor can only
                // be non-null when cr was assigned.
                Cursor pCur = cr.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                        new String[]{contactId}, null);
                if (pCur != null) {
                    // Only the first phone row is read, so a contact's other numbers are ignored.
                    if (pCur.moveToNext()) {
                        String contactNumber = pCur.getString(
                                pCur.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                        allContacts.add(contactNumber);
                    }
                    pCur.close();
                }
            }
            // The outer cursor is closed after every per-contact cursor has been closed inside the
            // loop.
            cursor.close();
        }
        return allContacts;
    }
}
