/*
 * Shows pending friend requests from a cursor: each row is a username widget on a tinted
 * background, filled with the row's username and tagged with the request's server id.
 */
package com.elberen.walle.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.mediafriends.adapters.AdvancedCursorAdapter;
import com.elberen.walle.R;
import com.elberen.walle.data.provider.tables.DbFriendRequests;
import com.elberen.walle.widgets.UsernameSearchWidget;

public class FriendRequestsAdapter extends AdvancedCursorAdapter {

	public FriendRequestsAdapter(Context context, String[] from, int[] to) {
		super(context, from, to);
	}

	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        UsernameSearchWidget v = new UsernameSearchWidget(context);
        v.setBackgroundColor(context.getResources().getColor(R.color.trumpit_blue_transparent_10p));
        return v;
    }
    
    @Override
    public void bindView(View v, Context context, Cursor cursor) {
    	// Columns are looked up by name on every bind, so the cursor must include both the
    	// username and server id columns.
    	String username = cursor.getString(cursor.getColumnIndex(DbFriendRequests.Columns.USERNAME.getName()));
    	UsernameSearchWidget widget = (UsernameSearchWidget)v;
    	widget.setUsername(username);
    	
    	long id = cursor.getLong(cursor.getColumnIndex(DbFriendRequests.Columns.SERVER_ID.getName()));
    	// The id is stored as a boxed Long, so code reading the tag back must cast it to Long.
    	v.setTag(id);
    }
}
