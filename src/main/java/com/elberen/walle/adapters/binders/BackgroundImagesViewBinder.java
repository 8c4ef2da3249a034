/*
 * Shows or hides the unread-photos indicator of a row by walking the cursor backwards from the
 * current row and counting the consecutive earlier rows whose FIRST_IS_UNREAD value is 1. The
 * cursor position is restored afterwards because the adapter reads the same cursor for the row's
 * other views.
 */
package com.elberen.walle.adapters.binders;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.mediafriends.adapters.AdvancedCursorAdapter;
import com.elberen.walle.R;
import com.elberen.walle.data.provider.WalleContent;

public class BackgroundImagesViewBinder extends NameCacheViewBinder implements AdvancedCursorAdapter.ViewBinder {

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean handled = false;
        switch (view.getId()) {
            case R.id.unreadMessagesIndicator:
                //check if this is the first item in unread
                int currentPosition = cursor.getPosition();
                boolean firstIsUnread = false;
                int firstUnreadIndex = cursor.getColumnIndex(WalleContent.Dbmessages.ViewColumns.FIRST_IS_UNREAD.getName());
                // On row 0, moveToPrevious fails, so the flag stays false and the indicator is
                // hidden.
                if(cursor.moveToPrevious() && !cursor.isBeforeFirst()  && !cursor.isNull(firstUnreadIndex)) {
                    firstIsUnread = cursor.getInt(firstUnreadIndex) == 1 ? true : false;
                }
                if(firstIsUnread) {//count previous unread
                    // The count starts at 1 for the row just checked. For example, if rows 0 to 2
                    // are flagged and the current row is 3, the result is 3, and the loop ends
                    // when moveToPrevious fails before row 0.
                    int count = 1;
                    // count the number of unreads from that point
                    while(cursor.moveToPrevious()) {
                        if(cursor.isNull(firstUnreadIndex)) break;

                        int unread = cursor.getInt(firstUnreadIndex);
                        if(unread != 1) {
                            break;
                        }
                        count++;
                    }
                    //set text
                    ((TextView) view).setText(count + " " +  view.getContext().getString(count > 1 ? R.string.new_photos : R.string.new_photo));
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                cursor.moveToPosition(currentPosition);
                handled = true;
                break;
        }
        return handled;
    }

}
