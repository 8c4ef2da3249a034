package com.elberen.walle.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.elberen.walle.ConversationDetailActivity;
import com.elberen.walle.MainActivity;
import com.elberen.walle.data.provider.WalleContent.DbConversationMembers;
import com.elberen.walle.data.provider.WalleContent.DbFriends;
import com.elberen.walle.data.provider.WalleContent.Dbconversation;
import com.elberen.walle.data.provider.WalleContent.Dbmessages;
import com.elberen.walle.data.provider.tables.DbFriendRequests;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.Map;

import standin.Device;
import standin.DeviceTestRunner;
import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes as the push service delivers them, to a signed-up user on the main screen.
 */
@RunWith(DeviceTestRunner.class)
public class PushTest {

    private static final String ME = "+12015550123";
    private static final String BOB = "+12015550199";
    private static final String CAROL = "+12015550142";
    private static final String BOB_SHOWN = "+1 201-555-0199";

    private Device device;
    private Store store;
    private Store.User me;

    @Before
    public void setUp() throws Exception {
        device = Device.boot();
        store = device.server.store;
        me = device.signedUp(ME, "alice_1");
        device.launch();
    }

    @After
    public void tearDown() {
        device.server.stop();
    }

    @Test
    public void newMessageIsStoredNotifiedAndOpensItsThreadWhereNoMoreNotify() {
        Store.Conversation c = conversation(BOB + "," + ME, ME, BOB);
        Store.Message m = message(c, BOB);
        push("message", store.toJson(m, me).toString(), null);

        assertEquals(1, count(Dbmessages.CONTENT_URI, Dbmessages.Columns.SERVER_MESSAGE_ID.getName() + "=" + m.id));
        assertEquals(1, count(Dbconversation.CONTENT_URI, Dbconversation.Columns.SERVER_ID.getName() + "=" + c.id));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(device.app).getInt("badgeCount", 0));
        Notification n = notification(1);
        assertEquals(BOB_SHOWN, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("sent you a picture", n.extras.getString(Notification.EXTRA_TEXT));

        device.tapNotification(1);
        assertTrue(device.current() instanceof ConversationDetailActivity);
        assertEquals(String.valueOf(c.id), device.current().getIntent().getStringExtra("conversation_id"));

        Store.Message second = message(c, BOB);
        push("message", store.toJson(second, me).toString(), null);
        assertEquals(1, count(Dbmessages.CONTENT_URI, Dbmessages.Columns.SERVER_MESSAGE_ID.getName() + "=" + second.id));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void ownMessageIsNotNotifiedAndAnOpenThreadSwallowsOnlyItsOwn() {
        Store.Conversation mine = conversation(ME, ME);
        Store.Message own = message(mine, ME);
        push("message", store.toJson(own, me).toString(), null);
        assertEquals(1, count(Dbmessages.CONTENT_URI, Dbmessages.Columns.SERVER_MESSAGE_ID.getName() + "=" + own.id));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        Store.Conversation withBob = conversation(BOB + "," + ME, ME, BOB);
        Intent thread = new Intent(device.app, MainActivity.class).putExtra("conversation_id", String.valueOf(mine.id));
        device.startActivity(thread);
        assertTrue(device.current() instanceof ConversationDetailActivity);
        push("message", store.toJson(message(withBob, BOB), me).toString(), null);
        assertEquals(BOB_SHOWN, notification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void addedToConversationFetchesItsMessagesAndNotifies() {
        Store.Conversation c = conversation(BOB + "," + ME, BOB, ME);
        Store.Message m = message(c, BOB);
        push("conv_added_me", store.toJson(c).toString(), BOB);

        assertEquals(1, count(Dbmessages.CONTENT_URI, Dbmessages.Columns.SERVER_MESSAGE_ID.getName() + "=" + m.id));
        assertEquals(1, count(Dbconversation.CONTENT_URI, Dbconversation.Columns.SERVER_ID.getName() + "=" + c.id));
        Notification n = notification(1);
        assertEquals(BOB_SHOWN, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(BOB_SHOWN + " added you.", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void renameAndUpdateChangeTheConversationAndARenameNotifies() {
        Store.Conversation c = conversation("Old", ME, BOB);
        push("message", store.toJson(message(c, BOB), me).toString(), null);
        notifications().cancelAll();

        c.title = "Trip";
        push("conv_renamed", store.toJson(c).toString(), BOB);
        assertEquals(1, count(Dbconversation.CONTENT_URI, Dbconversation.Columns.TITLE.getName() + "='Trip'"));
        Notification n = notification(1);
        assertEquals("Old", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(BOB_SHOWN + " renamed this group to Trip", n.extras.getString(Notification.EXTRA_TEXT));

        notifications().cancelAll();
        c.members.add(CAROL);
        push("conv_updated", store.toJson(c).toString(), BOB);
        assertEquals(1, count(DbConversationMembers.CONTENT_URI, DbConversationMembers.Columns.CONVERSATION_ID.getName()
                + "=" + c.id + " AND " + DbConversationMembers.Columns.PHONE_NUMBER.getName() + "='" + CAROL + "'"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void friendAddedYouStoresTheRequestAndItsNotificationOpensTheMainScreen() {
        JsonObject request = new JsonObject();
        request.addProperty("id", 77);
        request.addProperty("username", "bob_2");
        request.addProperty("invite_date", Store.now());
        push("friend_added_you", request.toString(), null);

        assertEquals(1, count(DbFriendRequests.CONTENT_URI, DbFriendRequests.Columns.USERNAME.getName() + "='bob_2'"));
        Notification n = notification(1);
        assertEquals("bob_2 has added you!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void friendRosterUpdateReadsContactsAndTellsWhoJoined() {
        Store.User bob = store.createUser(BOB);
        bob.username = "bob_2";
        me.addressBook.add(BOB);
        push("friend_roster_updated", "", null);

        assertEquals(1, count(DbFriends.CONTENT_URI, DbFriends.Columns.PHONE_NUMBER.getName() + "='" + BOB + "'"));
        Notification n = notification(2);
        assertEquals("New friends on TrumpIt", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(BOB_SHOWN + " has joined TrumpIt!", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tokenRefreshStoresTheNewToken() {
        push("cannonical_push_token", "{\"newToken\":\"token-2\"}", null);
        assertEquals("token-2", PreferenceManager.getDefaultSharedPreferences(device.app).getString("gcmToken", null));
    }

    @Test
    public void malformedPushesAreDropped() {
        String token = PreferenceManager.getDefaultSharedPreferences(device.app).getString("gcmToken", null);
        push(null, "{\"newToken\":\"token-2\"}", null);
        push("cannonical_push_token", "{\"token\":\"token-3\"}", null);
        push("message", "not json", null);
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(device.app).getString("gcmToken", null));
        assertEquals(0, count(Dbmessages.CONTENT_URI, null));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertTrue(device.current() instanceof MainActivity);
    }

    // helpers

    private Store.Conversation conversation(String title, String... members) {
        Store.Conversation c = new Store.Conversation();
        c.id = store.nextId();
        c.title = title;
        for (String member : members) {
            c.members.add(member);
        }
        c.createdAt = c.modifiedAt = Store.now();
        store.conversations.put(c.id, c);
        return c;
    }

    /** A picture message on the server. */
    private Store.Message message(Store.Conversation c, String from) {
        Store.Message m = new Store.Message();
        m.id = store.nextId();
        m.conversationId = c.id;
        m.fromUser = from;
        m.type = "image";
        m.attachmentType = "image";
        m.attachmentUrl = store.putFile(Device.png(0xff3366cc, 8, 8), "image/png", ".png");
        m.createdAt = m.modifiedAt = Store.now();
        store.messages.put(m.id, m);
        return m;
    }

    private void push(String type, String payload, String extra) {
        Map<String, String> data = new HashMap<>();
        if (type != null) {
            data.put("type", type);
        }
        data.put("payload", payload);
        if (extra != null) {
            data.put("extra", extra);
        }
        device.push(data);
    }

    private NotificationManager notifications() {
        return (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification(int id) {
        Notification n = shadowOf(notifications()).getNotification(id);
        assertTrue("no notification " + id, n != null);
        return n;
    }

    private int count(Uri uri, String selection) {
        try (Cursor c = device.app.getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }
}
