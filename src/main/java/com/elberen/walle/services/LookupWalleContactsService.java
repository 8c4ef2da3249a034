/*
 * Builds the contact lists for the contact picker and delivers them as one sticky
 * WalleContactsEvent. The static starters queue an action on the service's worker thread, and
 * onHandleIntent maps that action to two flags for handleLookupContacts. It always collects
 * friends from the app's friends table, optionally adds up to four recent group conversations from
 * the messages table, and optionally adds address-book numbers that are not friends.
 * getRecentGroups and getContacts are public static so other code can run those queries directly,
 * as UpdateContactsService does for groups.
 */
package com.elberen.walle.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.annotation.NonNull;
import android.util.Log;

import com.elberen.walle.adapters.WalleContactsArrayAdapter;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.events.WalleContactsEvent;
import com.elberen.walle.utils.AddressBookUtils;
import com.elberen.walle.utils.ConversationUtils;
import com.elberen.walle.utils.PhoneUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class LookupWalleContactsService extends IntentService {
    private static final String TAG = LookupWalleContactsService.class.getSimpleName();

    private static final String ACTION_LOOKUP_ALL_CONTACTS = "com.elberen.walle.adapters.action.LOOKUP_ALL_CONTACTS";

    private static final String ACTION_LOOKUP_CONTACTS = "com.elberen.walle.adapters.action.LOOKUP_CONTACTS";

    private static final String ACTION_LOOKUP_FRIENDS = "com.elberen.walle.adapters.action.LOOKUP_ALL_FRIENDS";

    /**
     * Requests the full lookup: friends, recent groups and remaining address-book contacts.
     */
    public static void startLookupContacts(Context context) {
        Intent intent = new Intent(context, LookupWalleContactsService.class);
        intent.setAction(ACTION_LOOKUP_ALL_CONTACTS);
        context.startService(intent);
    }

    /**
     * When asyncContacts is false only friends and groups are gathered, which skips the
     * per-contact address-book queries of getRemainingContacts.
     */
    public static void startLookupContacts(Context context, boolean asyncContacts) {
        Intent intent = new Intent(context, LookupWalleContactsService.class);
        if (asyncContacts)
            intent.setAction(ACTION_LOOKUP_ALL_CONTACTS);
        else
            intent.setAction(ACTION_LOOKUP_CONTACTS);
        context.startService(intent);
    }

    /**
     * This queues the same all-contacts action as startLookupContacts(Context), so the posted
     * event also includes groups and remaining contacts.
     */
    public static void startLookupFriends(Context context) {
        Intent intent = new Intent(context, LookupWalleContactsService.class);
        intent.setAction(ACTION_LOOKUP_ALL_CONTACTS);
        context.startService(intent);
    }

    public LookupWalleContactsService() {
        super("LookupWalleContactsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "onHandleIntent");
        // A null intent is ignored, as is any unknown action.
        if (intent != null) {
            final String action = intent.getAction();
            // The flags map as follows: LOOKUP_CONTACTS gives friends and groups,
            // LOOKUP_ALL_CONTACTS adds remaining contacts, and LOOKUP_FRIENDS gives friends only.
            if (ACTION_LOOKUP_CONTACTS.equals(action)) {
                handleLookupContacts(false, true);
            } else if (ACTION_LOOKUP_ALL_CONTACTS.equals(action)) {
                handleLookupContacts(true, true);
            } else if (ACTION_LOOKUP_FRIENDS.equals(action)) {
                handleLookupContacts(false, false);
            }
        }
    }

    private void handleLookupContacts(final boolean all, final boolean isGroups) {
        // Friends are fetched first because getRemainingContacts uses them to leave friend numbers
        // out of the remaining list.
        List<WalleContactsArrayAdapter.NamedContact> trumpitFriends = getTrumpitFriends();

        WalleContactsEvent event = new WalleContactsEvent(trumpitFriends);

        if (isGroups) {
            List<WalleContactsArrayAdapter.RecentContact> recentContacts = getRecentGroups(getBaseContext());
            event.setRecentGroups(recentContacts);
        }

        if (all) {
            List<WalleContactsArrayAdapter.NamedContact> remainingContacts = getRemainingContacts(this, trumpitFriends);
            event.setRemainingContacts(remainingContacts);
            Log.v(TAG, "getRemainingContacts");
        }

        // A sticky post keeps the event on the bus, so subscribers registered later still receive
        // it and UpdateContactsService can read it back to rebuild it.
        EventBus.getDefault().postSticky(event);
    }

    private List<WalleContactsArrayAdapter.NamedContact> getTrumpitFriends() {

        long startTime = System.currentTimeMillis();
        List<WalleContactsArrayAdapter.NamedContact> namedContacts = new ArrayList<>();
        // The two placeholders exclude a fixed number and the device owner's own number from the
        // friend list.
        String selection = WalleContent.DbFriends.Columns.PHONE_NUMBER.getName() + "!=? AND " + WalleContent.DbFriends.Columns.PHONE_NUMBER.getName() + "!=?";
        Cursor cursor = getContentResolver().query(WalleContent.DbFriends.CONTENT_URI, null, selection, new String[]{"+15555550100", OperationUtils.getPhoneNumber(this)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String phoneNumber = cursor.getString(cursor.getColumnIndex(WalleContent.DbFriends.Columns.PHONE_NUMBER.getName()));

                WalleContactsArrayAdapter.NamedContact namedContact = new WalleContactsArrayAdapter.NamedContact();
                // Each row costs an address-book lookup, and when no native contact matches,
                // lookupContactName is called with null and the contact keeps no id or lookup key.
                AddressBookUtils.NativeContact nativeContact = AddressBookUtils.lookupNativeContact(this, phoneNumber);
                namedContact.setName(AddressBookUtils.lookupContactName(this, phoneNumber, nativeContact));
                namedContact.setPhoneNumber(phoneNumber);
                namedContact.setUsername(cursor.getString(cursor.getColumnIndex(WalleContent.DbFriends.Columns.USERNAME.getName())));
                if (nativeContact != null) {
                    namedContact.setId(String.valueOf(nativeContact.getId()));
                    namedContact.setLookupKey(nativeContact.getLookupKey());
                }
                namedContacts.add(namedContact);
            }
            cursor.close();
        }
        // Sorting relies on NamedContact's natural ordering, and a null cursor yields an empty
        // list.
        Collections.sort(namedContacts);
        long stopTime = System.currentTimeMillis() - startTime;
        Log.v(TAG, "getTrumpitFriends --> end time: " + stopTime);

        return namedContacts;
    }

    /**
     * Walks messages newest first and collects conversations, each considered once, whose
     * RecentContact holds more than one number. At most four groups are returned and at most 501
     * message rows are examined.
     */
    public static List<WalleContactsArrayAdapter.RecentContact> getRecentGroups(Context context) {
        // limit counts message rows examined and size counts groups accepted.
        int limit = 0;
        int size = 0;
        String[] projection = {
                WalleContent.Dbmessages.Columns._ID.getName(),
                WalleContent.Dbmessages.Columns.CONVERSATION_ID.getName(),
                WalleContent.Dbmessages.Columns.MODIFIED_TIME.getName()
        };
        String sortOrder = WalleContent.Dbmessages.Columns.MODIFIED_TIME.getName() + " DESC ";

        // Messages sent by the fixed number are left out of the scan.
        String where = WalleContent.Dbmessages.Columns.SENDER_ID.getName() + " != ?";
        Cursor cursor = context.getContentResolver().query(WalleContent.Dbmessages.CONTENT_URI,
                projection,
                where,
                new String[]{"+15555550100"},
                sortOrder);

        List<String> recentContactsId = new ArrayList<>();
        List<WalleContactsArrayAdapter.RecentContact> recentContact = new ArrayList<>();
        if (cursor != null) {
            RECENT_ITEMS_LOOP:
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(WalleContent.Dbmessages.Columns.CONVERSATION_ID.getName()));

                // A conversation is considered only the first time its id appears, only when the
                // id parses to a positive long, and only if the user has not left it. Its id is
                // recorded before the number check, so a rejected conversation is not tried again
                // on later rows.
                if (!recentContactsId.contains(id)
                        && Long.parseLong(id) > 0
                        && !ConversationUtils.hasLeftConversation(context, id)
                        ) {
                    recentContactsId.add(id);
                    WalleContactsArrayAdapter.RecentContact contact = new WalleContactsArrayAdapter.RecentContact(context.getApplicationContext(), id);

                    //if more numbers than the user
                    if (contact.getNumbers() != null && contact.getNumbers().size() > 1) {
                        recentContact.add(contact);
                        size++;

                        // The check follows the increment, so the loop stops right after the
                        // fourth group: size goes 1, 2, 3, 4 and 4 > 3 breaks.
                        if (size > 3) {
                            break RECENT_ITEMS_LOOP;
                        }
                    }
                }

                // Every examined row counts, matched or not, so after the 501st row limit reaches
                // 501 and the scan stops even if fewer than four groups were found.
                limit++;
                if (limit > 500) {
                    break RECENT_ITEMS_LOOP;
                }
            }
            cursor.close();
        }
        Log.v(TAG, "Recent contacts size: " + recentContact.size());
        return recentContact;
    }

    /**
     * Returns every address-book number as a remaining contact, since an empty friend list removes
     * nothing.
     */
    public static List<WalleContactsArrayAdapter.NamedContact> getContacts(Context context) {
        return getRemainingContacts(context, new ArrayList<WalleContactsArrayAdapter.NamedContact>());
    }

    /**
     * The set from getAllContacts keeps display-name order, so the result stays in that order
     * minus friend numbers.
     */
    private static List<WalleContactsArrayAdapter.NamedContact> getRemainingContacts(Context context, @NonNull List<WalleContactsArrayAdapter.NamedContact> trumpitFriends) {
        List<WalleContactsArrayAdapter.NamedContact> remainingContacts = new ArrayList<>();
        LinkedHashSet<String> contacts = getAllContacts(context);

        //remove trumpit friends
        for (WalleContactsArrayAdapter.NamedContact namedContact : trumpitFriends) {
            // The set holds E.164-formatted strings, so a friend is removed only when its number
            // equals one of them exactly.
            String currentNumber = namedContact.getPhoneNumber();
            //compare phone numbers
            if (contacts.contains(currentNumber)) {
                contacts.remove(currentNumber);
            }
        }

        //loop through the contacts
        for (String phoneNumber : contacts) {
            WalleContactsArrayAdapter.NamedContact namedContact = new WalleContactsArrayAdapter.NamedContact();
            AddressBookUtils.NativeContact nativeContact = AddressBookUtils.lookupNativeContact(context, phoneNumber);
            namedContact.setName(AddressBookUtils.lookupContactName(context, phoneNumber, nativeContact));
            namedContact.setPhoneNumber(phoneNumber);
            namedContact.setRowType(WalleContactsArrayAdapter.RowType.REMAINING_CONTACT);

            if (nativeContact != null) {
                namedContact.setId(String.valueOf(nativeContact.getId()));
                namedContact.setLookupKey(nativeContact.getLookupKey());
            }
            // This is a second filter using NamedContact's equality against the friend list, on
            // top of the number removal above.
            if (!trumpitFriends.contains(namedContact)) {
                remainingContacts.add(namedContact);
            }
        }
        return remainingContacts;
    }

    /**
     * Queries only contacts flagged as having a phone number, sorted by display name, then runs
     * one phone query per contact, so the cost grows with address-book size.
     */
    private static LinkedHashSet<String> getAllContacts(Context context) {
        ContentResolver cr = context.getContentResolver();
        LinkedHashSet<String> contacts = new LinkedHashSet<>();
        //cursor of contacts
        Cursor cursor = cr.query
                (Contacts.CONTENT_URI,
                        null,
                        Contacts.HAS_PHONE_NUMBER + "=1",
                        null,
                        Contacts.DISPLAY_NAME + " ASC");
        //loop through contacts list
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
                    Cursor pCur = cr.query(
                            Phone.CONTENT_URI,
                            null,
                            Phone.CONTACT_ID + "=?",
                            new String[]{id}, null);
                    if (pCur != null) {
                        // Only the first phone row of each contact is read, and any further
                        // numbers of that contact are ignored.
                        if (pCur.moveToNext()) {
                            String contactNumber = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
                            //format number for lookup in the database
                            contactNumber = PhoneUtils.getE164FormattedNumber(context, contactNumber);
                            // The LinkedHashSet drops a number already seen, such as one shared by
                            // two contacts, and keeps the order of first insertion.
                            contacts.add(contactNumber);
                        }
                        pCur.close();
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return contacts;
    }
}
