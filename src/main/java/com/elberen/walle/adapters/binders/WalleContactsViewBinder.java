/*
 * Shows a contact row's name by passing the bound column, read as a phone number, to getName,
 * which gives the first-person string for the user's own number.
 */
package com.elberen.walle.adapters.binders;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.mediafriends.adapters.AdvancedCursorAdapter;
import com.elberen.walle.R;

public class WalleContactsViewBinder extends NameCacheViewBinder implements AdvancedCursorAdapter.ViewBinder {

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean handled = false;
        switch (view.getId()) {
            case R.id.name:
                ((TextView) view).setText(getName(view.getContext(), cursor.getString(columnIndex), false, true));
                handled = true;
                break;
        }
        return handled;
    }

}
