/*
 * Event bundling up to three contact lists: the friends list passed to the constructor, plus
 * recent groups and remaining contacts that stay null until their setters run. Each list is stored
 * as the given reference rather than a copy, so later changes to the caller's list show through
 * the getters. toString reads only the friends list.
 */
package com.elberen.walle.events;

import com.elberen.walle.adapters.WalleContactsArrayAdapter;

import java.util.List;

public class WalleContactsEvent {

    private static final String TAG = WalleContactsEvent.class.getSimpleName();

    private List<WalleContactsArrayAdapter.RecentContact> mRecentGroups;
    private List<WalleContactsArrayAdapter.NamedContact> mTrumpitFriends;
    private List<WalleContactsArrayAdapter.NamedContact> mRemainingContacts;

    public WalleContactsEvent (List<WalleContactsArrayAdapter.NamedContact> walleFriends) {
        mTrumpitFriends = walleFriends;
    }

    public void setRecentGroups(List<WalleContactsArrayAdapter.RecentContact> recentGroups) {
        this.mRecentGroups = recentGroups;
    }

    public void setRemainingContacts(List<WalleContactsArrayAdapter.NamedContact> remainingContacts) {
        this.mRemainingContacts = remainingContacts;
    }

    public List<WalleContactsArrayAdapter.NamedContact> getTrumpitFriends() {
        return mTrumpitFriends;
    }

    public List<WalleContactsArrayAdapter.RecentContact> getRecentGroups() {
        return mRecentGroups;
    }

    public List<WalleContactsArrayAdapter.NamedContact> getRemainingContacts() {
        return mRemainingContacts;
    }

    /**
     * Builds a comma-separated list of friend names. For example, names Ann and Bo first give
     * "Ann, Bo, ", and the trim below cuts at the last comma to give "Ann, Bo".
     */
    @Override
    public String toString(){
        String contactsString = "";

        for (WalleContactsArrayAdapter.NamedContact contact : mTrumpitFriends){
            contactsString += contact.getName() + ", ";
        }
        // Skips the trim for an empty friend list, where lastIndexOf would return -1 and substring
        // would throw.
        if (!contactsString.isEmpty()) {
            contactsString = contactsString.substring(0, contactsString.lastIndexOf(","));
        }
        return contactsString;
    }

}
