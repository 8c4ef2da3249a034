/*
 * Provides conversation avatars that are built once per key and then served from a map held by
 * each binder instance. Entries are never removed here, so a cached avatar lasts for the binder's
 * lifetime. On a miss, the code queries the conversation members table by conversation id, drops
 * the user's own number, and picks a tile based on how many members remain.
 */
package com.elberen.walle.adapters.binders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.elberen.walle.R;
import com.elberen.walle.data.operations.OperationUtils;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.utils.AddressBookUtils;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ImageCacheViewBinder extends NameCacheViewBinder{

    private HashMap<String, Bitmap> bitmapCache = new HashMap<>();

    protected Bitmap getConversationAvatarBitmap(Context context, String conversationMembers) {
        Bitmap bitmap;
        if (bitmapCache.containsKey(conversationMembers)) {
            bitmap = bitmapCache.get(conversationMembers);
        } else {
            String whereClause = WalleContent.DbConversationMembers.Columns.CONVERSATION_ID.getName() + "=?";
            String[] whereValues = new String[]{conversationMembers};
            Cursor cursor = context.getContentResolver().query(WalleContent.DbConversationMembers.CONTENT_URI,
                    null, whereClause, whereValues, null);
            String me = OperationUtils.getPhoneNumber(context);
            ArrayList<String> members = new ArrayList<>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    String phoneNumber = cursor.getString(cursor.getColumnIndex(WalleContent.DbConversationMembers.Columns.PHONE_NUMBER.getName()));
                    if (!me.equals(phoneNumber)) {
                        members.add(phoneNumber);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            int mSize = context.getResources().getDimensionPixelSize(R.dimen.conv_avatar_size);
            // Two or more other members give a group tile sized for them plus the user, so two
            // others give 3. One member gives that member's tile and name, and none gives the
            // anonymous icon.
            if (members.size() > 1) {
                bitmap = AddressBookUtils.getSenderTile(context, null, null, members.size() + 1, true, mSize, mSize);
            } else if (members.size() == 1) {
                bitmap = AddressBookUtils.getSenderTile(context, members.get(0), getName(context, members.get(0), false, true), 1, true, mSize, mSize);
            } else {
                bitmap = AddressBookUtils.getAnonymousIcon(context, mSize, mSize);
            }
            // The bitmap is cached under the raw argument, so later calls with the same value skip
            // the query.
            bitmapCache.put(conversationMembers, bitmap);
        }
        return bitmap;
    }
}
