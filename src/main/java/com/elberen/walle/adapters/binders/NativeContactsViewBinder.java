/*
 * Binds the name of a device contact row and tags the enclosing InviteContactView with the
 * contact's id and lookup key from the same cursor row.
 */
package com.elberen.walle.adapters.binders;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.mediafriends.adapters.AdvancedCursorAdapter;
import com.elberen.walle.R;
import com.elberen.walle.widgets.InviteContactView;

public class NativeContactsViewBinder implements AdvancedCursorAdapter.ViewBinder {

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean handled = false;
        switch (view.getId()) {
            case R.id.name:
                String name = cursor.getString(columnIndex);
                ((TextView) view).setText(name);
                // The name view must sit two levels below an InviteContactView; any other layout
                // fails the cast.
                InviteContactView inviteView = ((InviteContactView) view.getParent().getParent());
                // The id is stored as text, converted from the row's long _ID.
                inviteView.setContactTags(
                        String.valueOf(cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID))),
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY))
                );
                handled = true;
                break;
        }
        return handled;
    }
}
