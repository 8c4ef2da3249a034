/*
 * Lays out a chat thread from a message cursor, giving each row one of four bubble types based on
 * who sent the message and whether it has text. getItemViewType calls the private helpers, which
 * move the shared cursor to the requested position and read its columns. newView then inflates the
 * same bubble layout for every type and adjusts it: avatar types reveal the photo, and the name
 * color follows the message direction.
 */
package com.elberen.walle.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mediafriends.adapters.AdvancedCursorAdapter;
import com.elberen.walle.R;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.utils.DroidBugUtils;

public class MessagesAdapter extends AdvancedCursorAdapter {

    public static final int TYPE_INBOUND_TEXT = 0;
    public static final int TYPE_OUTBOUND_TEXT = 1;
    public static final int TYPE_INBOUND_AVATAR = 2;
    public static final int TYPE_OUTBOUD_AVATAR = 3;

    public MessagesAdapter(Context context, String[] from, int[] to) {
        super(context, from, to);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        int itemType = getItemViewType(cursor.getPosition());
        View view = inflater.inflate(R.layout.chat_bubble_lpn, parent, false);

        // Inbound types are even (0 and 2) and outbound types are odd (1 and 3); for example, type
        // 3 gives 3 % 2 = 1 and the blue name color.
        int textColorId = itemType % 2 == 0 ? R.color.chat_bubble_name : R.color.trumpit_blue;
        if (itemType == TYPE_OUTBOUD_AVATAR || itemType == TYPE_INBOUND_AVATAR) {
            ImageView photoView = (ImageView) ButterKnife.findById(view, R.id.photo);
            photoView.setVisibility(View.VISIBLE);
        }

        TextView nameView = (TextView) ButterKnife.findById(view, R.id.name);
        nameView.setTextColor(context.getResources().getColor(textColorId));
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        boolean isInbound = isInbound(position);
        // Only the row at position 0 with missing or blank text gets an avatar type; every other
        // row gets a text type chosen by direction.
        return position == 0 && !hasText(position)? (isInbound ? TYPE_INBOUND_AVATAR : TYPE_OUTBOUD_AVATAR) :
                (isInbound ? TYPE_INBOUND_TEXT : TYPE_OUTBOUND_TEXT);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover all four TYPE constants, because the list recycles views separately for each
        // type index.
        return 4;
    }

    private boolean hasText(int position) {
        Cursor cursor = getCursor();
        boolean hasText = false;
        if (cursor != null && cursor.moveToPosition(position)) {
            String text = cursor.getString(cursor.getColumnIndex(WalleContent.Dbmessages.Columns.MESSAGE.getName()));
            // Text that is only whitespace counts as having no text.
            hasText = text != null && text.trim().length() > 0;
        }
        return hasText;
    }

    private boolean isInbound(int position) {
        Cursor cursor = getCursor();
        // With no cursor, or a position the cursor cannot move to, the row counts as inbound.
        boolean isInbound = true;
        if (cursor != null && cursor.moveToPosition(position)) {
        	String frm = cursor.getString(cursor.getColumnIndex(WalleContent.Dbmessages.Columns.SENDER_ID.getName()));
        	// A null sender takes its direction from DroidBugUtils.bugSniffer1970; otherwise the
        	// message is outbound only when the sender id equals the phone number from
        	// OperationUtils.
        	if (frm == null) {
        		isInbound = DroidBugUtils.bugSniffer1970(MessagesAdapter.class.getSimpleName(), cursor);
        	} else if (!frm.equals(OperationUtils.getPhoneNumber(mContext))) {
        		isInbound = true;
        	} else {
        		isInbound = false;
        	}
        	
        }
        return isInbound;
    }

    public boolean isError(int position) {
        boolean isError = false;
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            int errorStatus = cursor.getInt(cursor.getColumnIndex(WalleContent.Dbmessages.Columns.ERROR_STATUS.getName()));
            // Any non-zero error status counts as an error; a missing cursor or row gives false.
            isError = errorStatus != 0;
        }
        return isError;
	}
}
