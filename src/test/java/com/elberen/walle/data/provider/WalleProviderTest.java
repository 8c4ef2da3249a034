package com.elberen.walle.data.provider;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.elberen.walle.data.provider.WalleContent.DbConversationMembers;
import com.elberen.walle.data.provider.WalleContent.Dbconversation;
import com.elberen.walle.data.provider.WalleContent.Dbmessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalleProviderTest {

    @Test
    public void storesJoinsAndDeletesAConversation() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        ContentValues conv = new ContentValues();
        conv.put(Dbconversation.Columns.SERVER_ID.getName(), "7");
        conv.put(Dbconversation.Columns.TITLE.getName(), "Trip");
        resolver.insert(Dbconversation.CONTENT_URI, conv);
        for (String phone : new String[]{"+15550000001", "+15550000002"}) {
            ContentValues member = new ContentValues();
            member.put(DbConversationMembers.Columns.CONVERSATION_ID.getName(), 7);
            member.put(DbConversationMembers.Columns.PHONE_NUMBER.getName(), phone);
            resolver.insert(DbConversationMembers.CONTENT_URI, member);
        }
        insertMessage(resolver, 1, "older", "2026-01-01T10:00:00.000+00:00");
        insertMessage(resolver, 2, "newer", "2026-01-02T10:00:00.000+00:00");

        Cursor members = resolver.query(DbConversationMembers.AGGREGATED_CONTENT_URI, null, null, null, null);
        assertTrue(members.moveToFirst());
        assertEquals("+15550000001,+15550000002", members.getString(members.getColumnIndex("members")));
        members.close();

        // The join gives each conversation once, with its newest message.
        Cursor joined = resolver.query(Dbconversation.CONTENT_URI_WITH_MESSAGES, null, null, null, null);
        assertEquals(1, joined.getCount());
        joined.moveToFirst();
        assertEquals("Trip", joined.getString(joined.getColumnIndex(Dbconversation.Columns.TITLE.getName())));
        assertEquals("newer", joined.getString(joined.getColumnIndex(Dbmessages.Columns.MESSAGE.getName())));
        joined.close();

        // A hidden newest message leaves the conversation listed, under the inbox's own filter.
        insertMessage(resolver, 3, "hidden", "2026-01-03T10:00:00.000+00:00");
        ContentValues hide = new ContentValues();
        hide.put(Dbmessages.Columns.IS_HIDDEN.getName(), 1);
        resolver.update(Dbmessages.CONTENT_URI, hide, Dbmessages.Columns.MESSAGE.getName() + "=?", new String[]{"hidden"});
        Cursor inbox = resolver.query(Dbconversation.CONTENT_URI_WITH_MESSAGES, null,
                "isHidden=0 AND ( imageLocalUri IS NOT NULL OR imageUrl IS NOT NULL)", null, "createdTime DESC");
        assertEquals(1, inbox.getCount());
        inbox.moveToFirst();
        assertEquals("newer", inbox.getString(inbox.getColumnIndex(Dbmessages.Columns.MESSAGE.getName())));
        inbox.close();

        assertEquals(3, resolver.delete(Dbmessages.CONTENT_URI, null, null));
        assertEquals(2, resolver.delete(DbConversationMembers.CONTENT_URI, null, null));
        assertEquals(1, resolver.delete(Dbconversation.CONTENT_URI, null, null));
        Cursor left = resolver.query(Dbconversation.CONTENT_URI, null, null, null, null);
        assertEquals(0, left.getCount());
        left.close();
    }

    private static void insertMessage(ContentResolver resolver, int serverId, String text, String time) {
        ContentValues values = new ContentValues();
        values.put(Dbmessages.Columns.SERVER_MESSAGE_ID.getName(), serverId);
        values.put(Dbmessages.Columns.CONVERSATION_ID.getName(), "7");
        values.put(Dbmessages.Columns.MESSAGE.getName(), text);
        values.put(Dbmessages.Columns.MEDIA_URL.getName(), "http://127.0.0.1/media/" + serverId);
        values.put(Dbmessages.Columns.IS_HIDDEN.getName(), 0);
        values.put(Dbmessages.Columns.CREATED_TIME.getName(), time);
        values.put(Dbmessages.Columns.MODIFIED_TIME.getName(), time);
        resolver.insert(Dbmessages.CONTENT_URI, values);
    }
}
