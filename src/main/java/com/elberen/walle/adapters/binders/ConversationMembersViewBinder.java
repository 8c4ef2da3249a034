/*
 * Binds a conversation member row from its PHONE_NUMBER column. The name view gets the resolved
 * name, with the user's own number shown as the first-person string. The number view shows the raw
 * number only when it differs from that name.
 */
package com.elberen.walle.adapters.binders;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.mediafriends.adapters.AdvancedCursorAdapter;
import com.elberen.walle.R;
import com.elberen.walle.data.provider.WalleContent;

public class ConversationMembersViewBinder extends NameCacheViewBinder implements AdvancedCursorAdapter.ViewBinder {

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean handled = false;
        switch (view.getId()) {
            case R.id.name:
                // The column is looked up by name rather than through columnIndex, so the same
                // read works whichever column is bound to this view.
                final String phoneNumber = cursor.getString(cursor.getColumnIndex(WalleContent.DbConversationMembers.Columns.PHONE_NUMBER.getName()));
                final String name = getName(view.getContext(), phoneNumber, false, true);
                ((TextView) view).setText(name);
                handled = true;
                break;
            case R.id.number:
                //display the phone number if the name has already been set
                final String number = cursor.getString(cursor.getColumnIndex(WalleContent.DbConversationMembers.Columns.PHONE_NUMBER.getName()));
                final String name2 = getName(view.getContext(), number, false, true);
                // The number view is hidden when the resolved name equals the raw number, so the
                // same text is not shown twice.
                if (number.equals(name2)) {
                    view.setVisibility(View.GONE);
                } else {
                    ((TextView) view).setText(number);
                    view.setVisibility(View.VISIBLE);
                }
                handled = true;
                break;
        }
        return handled;
    }
}
