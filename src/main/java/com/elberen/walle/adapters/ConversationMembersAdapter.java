package com.elberen.walle.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mediafriends.adapters.AdvancedCursorAdapter;
import com.elberen.walle.R;

/**
 * Rows of the members screen, one per member of the conversation. The row's name and number
 * TextViews are filled by bindView through the ConversationMembersViewBinder.
 */
public class ConversationMembersAdapter extends AdvancedCursorAdapter {

    public ConversationMembersAdapter(Context context, String[] from, int[] to) {
        super(context, from, to);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_conversation_member, parent, false);
    }
}
