package com.elberen.walle.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.mediafriends.adapters.AdvancedCursorAdapter;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.widgets.InboxView;

/**
 * Rows of this list are always built as InboxView, whatever is in the row.
 */
public class ConversationsAdapter extends AdvancedCursorAdapter {
	
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_VIDEO = 1;

    public ConversationsAdapter(Context context, String[] from, int[] to) {
        super(context, from, to);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = new InboxView(context);
        return v;
    }
    
    /**
     * get the conversation id at the given position in the list.
     *
     * @param position the position of the conversation in the listview
     * @return the server id of the conversation at the position, or "-1" if there is none
     */
    public String getConversationIdForPosition(int position) {
        String channelId = "-1";
        Cursor cursor = getCursor();
        if (cursor.moveToPosition(position)) {
        	channelId = cursor.getString(cursor.getColumnIndex(WalleContent.Dbconversation.Columns.SERVER_ID.getName()));
        }
        return channelId;
	}

    /**
     * Must stay below getViewTypeCount(); with one type, every recycled view can be reused for any
     * row.
     */
    @Override
    public int getItemViewType(int position) {
        return TYPE_IMAGE;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
