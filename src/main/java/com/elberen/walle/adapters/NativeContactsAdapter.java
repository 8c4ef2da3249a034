/*
 * Lists device contacts for inviting and gives each row one of three invite states: inviteable,
 * invited or friend. Two in-memory sets of contact ids, filled by the add methods, decide the
 * state. Each add calls notifyDataSetChanged so the list asks for view types again, and newView
 * builds an InviteContactView in the state of the row being created.
 */
package com.elberen.walle.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;

import com.mediafriends.adapters.AdvancedCursorAdapter;
import com.elberen.walle.widgets.InviteContactView;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class NativeContactsAdapter extends AdvancedCursorAdapter {

	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_SENT = 1;

	/**
	 * Ids are kept as decimal strings of ContactsContract.Contacts._ID, matching the conversion
	 * done in getItemViewType.
	 */
	Set<String> invitedContacts = new HashSet<String>();
	Set<String> friendsContacts = new HashSet<String>();

	public NativeContactsAdapter(Context context, String[] from, int[] to) {
		super(context, from, to);
	}

	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int vt = getItemViewType(cursor.getPosition());
		InviteContactView root = new InviteContactView(context, InviteContactView.InviteState.getStateForViewType(vt));
		return root;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		return v;
	}

	public void addInvitedContact(String id, String lookupKey) {
		invitedContacts.add(id);
		notifyDataSetChanged();
	}

	public void addFriendContact(String id, String lookupKey) {
		friendsContacts.add(id);
		notifyDataSetChanged();
	}

	public void bulkAddFriendContacts(Collection<WalleContactsArrayAdapter.NamedContact> friendsWalleContacts) {
		// Null entries and entries with a null id are skipped, and the list is refreshed once,
		// after the loop.
		for (WalleContactsArrayAdapter.NamedContact nc : friendsWalleContacts) {
			if (nc != null && nc.getId() != null) {
				friendsContacts.add(nc.getId());
			}
		}
		notifyDataSetChanged();
	}

	@Override
    public int getItemViewType(int position) {
		InviteContactView.InviteState type = InviteContactView.InviteState.INVITEABLE;
		Cursor cursor = getCursor();
		if (cursor != null && cursor.moveToPosition(position)) {
			long longId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			// The long id is turned into a string before the set lookups, so a row with id 42
			// matches the stored "42".
			String id = String.valueOf(longId);
			if (invitedContacts.contains(id)) {
				type = InviteContactView.InviteState.INVITED;
			}
			// a friend takes precedence over an invited contact
			if (friendsContacts.contains(id)) {
				type = InviteContactView.InviteState.FRIEND;
			}
		}
		return type.getViewType();
    }

    @Override
    public int getViewTypeCount() {
        // Taking the count from InviteContactView keeps it in step with the states that class
        // defines.
        return InviteContactView.InviteState.getCount();
    }
}
