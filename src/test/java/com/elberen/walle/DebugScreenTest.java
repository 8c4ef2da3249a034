package com.elberen.walle;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.data.provider.tables.DbFriendRequests;
import com.elberen.walle.data.provider.tables.DbStickers;
import com.elberen.walle.receivers.GalleryAlarmReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.time.OffsetDateTime;

import standin.Device;
import standin.DeviceTestRunner;
import standin.server.OtherUser;
import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The debug screen, started by explicit intent as the system starts it, for a signed-up user
 * whose app runs against the server stand-in; each test uses one group of its buttons.
 */
@RunWith(DeviceTestRunner.class)
public class DebugScreenTest {

    private static final String ME = "+12015550123";
    private static final String BOB = "+12015550999";

    private Device device;
    private Store.User me;
    private OtherUser bob;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        device = Device.boot();
        me = device.signedUp(ME, "alice_1");
        bob = new OtherUser(device.server, BOB, "bob_2");
        prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
    }

    @After
    public void tearDown() {
        device.server.stop();
    }

    /** Launches the app, then the system starts the debug screen over it. */
    private void openDebugScreen() {
        device.launch();
        device.startActivity(new Intent().setClassName(device.app, DebugActivity.class.getName()));
        assertTrue(device.current() instanceof DebugActivity);
    }

    /** Scrolls the buttons up, as a user does, until the button shows, then clicks it. */
    private void press(String id) {
        for (int i = 0; i < 8; i++) {
            try {
                device.click(id);
                return;
            } catch (IllegalArgumentException offScreen) {
                device.swipeVertically("debugButtons", -0.5f);
            }
        }
        device.click(id);
    }

    private int rows(Uri uri) {
        try (Cursor c = device.app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private String log() {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DebugActivity.TAG)) {
            out.append(item.msg).append('\n');
        }
        return out.toString();
    }

    @Test
    public void databaseButtonsLogWhatItHoldsAndDeleteMessages() throws Exception {
        bob.post(bob.conversation("lunch", ME), "see you at noon", Device.png(0, 8, 8));
        openDebugScreen();
        assertEquals(1, rows(WalleContent.Dbmessages.CONTENT_URI));

        press("dbQueueTestBtn");
        assertTrue(log(), log().contains("Message fromUser: " + BOB));
        press("queryConversationsBtn");
        assertTrue(log(), log().contains("lunch"));

        press("deleteMessagesBtn");
        assertTrue(device.screen().contains("toast: \"Messages deleted from DB: 1\""));
        assertEquals(0, rows(WalleContent.Dbmessages.CONTENT_URI));
        assertEquals(0, rows(WalleContent.DbConversationMembers.CONTENT_URI));
        assertEquals(0, rows(WalleContent.Dbconversation.CONTENT_URI));
        press("dbQueueTestBtn");
        assertTrue(log().endsWith("no unread messages\n"));
    }

    @Test
    public void requestButtonsReachTheServer() throws Exception {
        // The sign-up is replayed from a device that lost its user id and token.
        device.simNumber(ME);
        device.contacts.add("Bob", "(201) 555-0999");
        openDebugScreen();
        prefs.edit().remove("userId").remove("deviceAuthToken").commit();

        press("postUserBtn");
        assertEquals(me.id, prefs.getLong("userId", -1));
        press("userConfirmBtn");
        assertEquals(ME + ": Your TrumpIt code is " + me.code, device.server.store.smsLog.get(0));
        device.type("utilityField", me.code);
        press("userConfirmCodeBtn");
        assertEquals(me.authToken, prefs.getString("deviceAuthToken", null));

        bob.post(bob.conversation("lunch", ME), "see you at noon");
        press("getMessagesBtn");
        assertEquals(1, rows(WalleContent.Dbmessages.CONTENT_URI));
        press("uploadContactsBtn");
        assertTrue(me.addressBook.contains(BOB));
        press("getContactsBtn");
        assertEquals(1, rows(WalleContent.DbFriends.CONTENT_URI));
        assertTrue(device.screen(), device.screen().contains("has joined TrumpIt!"));
    }

    @Test
    public void failingRequestShowsTheNetworkErrorDialog() {
        openDebugScreen();
        device.type("utilityField", "12345");
        press("userConfirmCodeBtn");
        assertEquals("Network error", ((TextView) device.find("alertTitle")).getText().toString());
    }

    @Test
    public void usernameAndFriendRequestButtonsWorkAgainstTheServer() throws Exception {
        bob.addFriend("alice_1");
        openDebugScreen();

        device.type("utilityField", " bob_2 ");
        press("postUserContactUsername");
        assertTrue(me.friends.contains(bob.user.id));
        press("getUserFriendRequests");
        assertEquals(1, rows(DbFriendRequests.CONTENT_URI));

        Store.FriendRequest request = device.server.store.friendRequests.values().stream()
                .filter(r -> r.toUserId == me.id).findFirst().get();
        device.type("utilityField", "abc");
        press("deleteUserFriendRequests");
        assertTrue(device.server.store.friendRequests.containsKey(request.id));
        device.type("utilityField", String.valueOf(request.id));
        press("deleteUserFriendRequests");
        assertFalse(device.server.store.friendRequests.containsKey(request.id));
        assertEquals(0, rows(DbFriendRequests.CONTENT_URI));
    }

    @Test
    public void stickersSyncAndDeleteButNotWhileSyncing() {
        openDebugScreen();
        // The server holds its answer while the test holds its state, so the sync stays running.
        synchronized (device.server.store) {
            press("settingGetBtn");
            press("deleteStickersBtn");
            assertTrue(device.screen().contains("toast: \"Stickers are downloading now!\""));
        }
        String seen = "";
        for (int i = 0; i < 20 && !seen.contains("toast: \"Stickers downloaded\""); i++) {
            device.settle();
            seen += device.screen();
        }
        assertTrue(seen.contains("toast: \"Stickers downloaded\""));
        assertEquals(8, rows(DbStickers.CONTENT_URI));

        press("deleteStickersBtn");
        assertTrue(device.screen().contains("toast: \"Stickers deleted from DB: 8\""));
        assertEquals(0, rows(DbStickers.CONTENT_URI));
    }

    @Test
    public void alarmAndPushButtons() {
        openDebugScreen();
        press("scanGalleryAlarmBtn");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm gallery = alarms.getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                        .equals(GalleryAlarmReceiver.class.getName())).findFirst().get();
        assertEquals(15000L, gallery.interval);
        assertEquals(AlarmManager.RTC, gallery.type);

        press("nullGcmToken");
        assertFalse(prefs.contains("gcmToken"));
        me.gcmToken = null;
        press("refreshGcmToken");
        assertNotNull(prefs.getString("gcmToken", null));
        assertEquals(prefs.getString("gcmToken", null), me.gcmToken);

        press("firstInstallDate");
        OffsetDateTime first = OffsetDateTime.parse(prefs.getString("firstInstallTime", null));
        Duration back = Duration.between(first, OffsetDateTime.now());
        assertTrue(back.toString(), Math.abs(back.minusDays(3).getSeconds()) < 60);
    }

    @Test
    public void wearableClientConnectsWithNoWatchAndLetsGo() {
        openDebugScreen();
        assertTrue(log().contains("onConnected"));
        device.back();
        assertTrue(device.current() instanceof MainActivity);
    }
}
