/*
 * Refreshes only the recent-group part of the sticky WalleContactsEvent on a background worker.
 * When an earlier event is on the bus, refreshContactListGroups re-queries groups through
 * LookupWalleContactsService.getRecentGroups, reuses the earlier friend and remaining-contact
 * lists, and posts a replacement sticky event. When there is none it starts a full lookup instead.
 */
package com.elberen.walle.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.elberen.walle.adapters.WalleContactsArrayAdapter;
import com.elberen.walle.events.WalleContactsEvent;

import de.greenrobot.event.EventBus;

import java.util.List;

public class UpdateContactsService extends IntentService {
    private static final String TAG = UpdateContactsService.class.getSimpleName();

    private static final String ACTION_UPDATE_GROUPS_0 = "com.elberen.walle.services.UPDATE_GROUPS";

    public static void startUpdate(Context context) {
        Intent intent = new Intent(context, UpdateContactsService.class);
        intent.setAction(ACTION_UPDATE_GROUPS_0);
        context.startService(intent);
    }

    public UpdateContactsService() {
        super("UpdateContactsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPDATE_GROUPS_0.equals(action)) {
                refreshContactListGroups(getBaseContext());
            }
        }
    }

    private static void refreshContactListGroups(Context context) {
        //get contactsview event
        WalleContactsEvent oldEvent = EventBus.getDefault().getStickyEvent(WalleContactsEvent.class);
        if (oldEvent != null) {
            //set new groups
            List<WalleContactsArrayAdapter.RecentContact> recentGroups = LookupWalleContactsService.getRecentGroups(context);
            List<WalleContactsArrayAdapter.NamedContact> trumpitFriends = oldEvent.getTrumpitFriends();
            List<WalleContactsArrayAdapter.NamedContact> remainingContacts = oldEvent.getRemainingContacts();

            // The old event is removed before the new one is posted, so the bus holds a single
            // contacts event.
            EventBus.getDefault().removeStickyEvent(oldEvent);

            WalleContactsEvent newEvent = new WalleContactsEvent(trumpitFriends);
            newEvent.setRecentGroups(recentGroups);
            newEvent.setRemainingContacts(remainingContacts);

            EventBus.getDefault().postSticky(newEvent);
        } else {
            //need to refresh contacts
            LookupWalleContactsService.startLookupFriends(context);
        }
    }
}
