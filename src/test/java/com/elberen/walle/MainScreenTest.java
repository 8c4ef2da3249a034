package com.elberen.walle;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elberen.walle.coaching.Coach;
import com.elberen.walle.events.RequestMessageListEvent;
import com.elberen.walle.utils.SettingsUtils;
import com.elberen.walle.widgets.MainViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import standin.Device;
import standin.DeviceTestRunner;
import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen from the app's start: the pager of inbox, camera and contacts, the inbox and
 * its menu, threads opened from rows and notifications, the badge and the coach mark.
 */
@RunWith(DeviceTestRunner.class)
public class MainScreenTest {

    private static final String ME = "+12015550123";
    private static final String BOB = "+12015550999";
    private static final String CAROL = "+12015550888";
    private static final float LEFT = -0.45f;
    private static final float RIGHT = 0.45f;

    private Device device;
    private Store store;
    private Store.User me;

    @Before
    public void boot() throws IOException {
        device = Device.boot();
        store = device.server.store;
        me = device.signedUp(ME, "alice_1");
    }

    @After
    public void stop() {
        device.shutDown();
    }

    @Test
    public void startsOnTheCameraBetweenInboxAndContactsAndLocksWhileEditing() throws IOException {
        assertTrue(device.launch() instanceof MainActivity);
        assertEquals(MainActivity.PAGE_CAMERA, pager().getCurrentItem());
        device.find("camera_shutter_button");

        device.swipe("main_pager", LEFT);
        assertEquals(MainActivity.PAGE_CONTACTS, pager().getCurrentItem());
        device.find("usernameSearch");
        device.swipe("main_pager", RIGHT);
        device.swipe("main_pager", RIGHT);
        assertEquals(MainActivity.PAGE_INBOX, pager().getCurrentItem());
        device.find("empty");

        // A picture shared into the running app opens the editor on the camera page.
        device.startActivity(sharedImage());
        assertEquals(MainActivity.PAGE_CAMERA, pager().getCurrentItem());
        device.find("editor_whiteboard");
        device.swipe("main_pager", RIGHT);
        assertEquals(MainActivity.PAGE_CAMERA, pager().getCurrentItem());

        device.back();
        device.find("camera_shutter_button");
        device.swipe("main_pager", RIGHT);
        assertEquals(MainActivity.PAGE_INBOX, pager().getCurrentItem());
    }

    @Test
    public void inboxListsTheServersConversations() {
        Store.Conversation withBob = conversation(BOB);
        picture(withBob, ME, "older", Color.GREEN, 5);
        picture(withBob, BOB, "hello there", Color.RED, 0);
        device.launch();
        device.swipe("main_pager", RIGHT);

        assertEquals(1, ((ListView) device.find("list")).getCount());
        TextView title = (TextView) device.find("title");
        assertEquals("+1 201-555-0999", title.getText().toString());
        assertTrue(title.getTypeface().isBold());
        assertEquals("hello there", text("snippet"));
        assertEquals("just now", text("timestamp"));
        device.find("unreadCounter");
        settleUntil(() -> !shown("loading_icon"));
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) device.find("imgSnippet")).getDrawable()).getBitmap();
        assertEquals(Color.RED, thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2));

        // A new conversation arrives with the next poll, on top.
        picture(conversation(CAROL), CAROL, "second", Color.BLUE, 0);
        EventBus.getDefault().post(new RequestMessageListEvent(1));
        device.settle();
        assertEquals(2, ((ListView) device.find("list")).getCount());
        assertEquals("+1 201-555-0888", text("title"));
    }

    @Test
    public void tappingARowOpensItsThread() {
        Store.Conversation withBob = conversation(BOB);
        picture(withBob, BOB, "hello there", Color.RED, 0);
        device.launch();
        device.swipe("main_pager", RIGHT);

        device.clickItem("list", "0");
        assertThreadOpen(withBob);
    }

    @Test
    public void holdAndConfirmHidesTheThread() {
        picture(conversation(BOB), BOB, "hello there", Color.RED, 0);
        device.launch();
        device.swipe("main_pager", RIGHT);

        device.hold("inbox_container");
        device.click("button2");
        assertEquals(1, ((ListView) device.find("list")).getCount());

        device.hold("inbox_container");
        device.click("button1");
        device.find("empty");
    }

    @Test
    public void settingsOpenFromTheInboxAndContactsMenusAndKeepAutoScroll() {
        device.launch();
        device.swipe("main_pager", RIGHT);
        device.tapText("More options");
        device.tapText("Settings");
        assertTrue(device.current() instanceof SettingsActivity);
        assertFalse(((SwitchCompat) device.find("autoScrollSwitch")).isChecked());
        device.tap("autoScrollSwitch");
        assertTrue(SettingsUtils.isAutoScrollEnabled(device.app));

        device.back();
        device.swipe("main_pager", LEFT);
        device.swipe("main_pager", LEFT);
        device.tapText("More options");
        device.tapText("Settings");
        assertTrue(((SwitchCompat) device.find("autoScrollSwitch")).isChecked());
        device.tap("autoScrollSwitch");
        assertFalse(SettingsUtils.isAutoScrollEnabled(device.app));
    }

    /**
     * The badge counts the unread messages of threads that are not hidden.
     */
    @Test
    public void badgeCountsUnreadMessagesAndClearsWhenRead() {
        UpdateBadgeIconCount.startUpdateBadgeIcon(null);
        Store.Conversation withBob = conversation(BOB);
        picture(withBob, BOB, "hello there", Color.RED, 5);
        picture(conversation(CAROL), CAROL, "hi", Color.BLUE, 0);
        device.launch();
        assertEquals(2, badge());

        device.swipe("main_pager", RIGHT);
        device.hold("inbox_container");
        device.click("button1");
        device.clickItem("list", "0");
        assertThreadOpen(withBob);
        device.back();
        assertEquals(0, badge());
        assertFalse(shown("unreadCounter"));
        assertFalse(((TextView) device.find("title")).getTypeface().isBold());
    }

    @Test
    public void notificationsOpenTheirThreadWithTheIdAsStringOrLong() {
        Store.Conversation withBob = conversation(BOB);
        Store.Message message = picture(withBob, BOB, "hello there", Color.RED, 0);
        device.launch();

        // The push service hands on the server's push of the new message.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("type", "message");
        push.putExtra("payload", store.toJson(message, me).toString());
        device.app.sendBroadcast(push);
        device.settle();
        NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        device.startActivity(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertThreadOpen(withBob);

        // Back to the camera, then out of the app; the next notification starts it afresh.
        device.back();
        device.back();
        assertNull(device.current());
        device.startActivity(new Intent(device.app, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("conversation_id", withBob.id));
        assertThreadOpen(withBob);
    }

    @Test
    public void swipeForContactsCoachMarkShowsUntilTapped() {
        device.launch();
        assertEquals("Swipe left for contacts", text("coachmark_title"));

        device.tap("coachmark_title");
        assertFalse(shown("coachmark_title"));
        assertTrue(Coach.isRead(device.app, Coach.SWIPE_LEFT_FOR_CONTACTS));
        device.swipe("main_pager", LEFT);
        device.swipe("main_pager", RIGHT);
        assertFalse(shown("coachmark_title"));
    }

    /**
     * Back closes the picker's title prompt, then the picker and the editor, then returns from a
     * side page to the camera, and only then leaves.
     */
    @Test
    public void backClosesPromptPickerAndEditorThenReturnsToTheCameraThenLeaves() throws IOException {
        me.addressBook.add(BOB);
        me.addressBook.add(CAROL);
        store.createUser(BOB).username = "bob_2";
        store.createUser(CAROL).username = "carol_3";
        // Friends are read after sign-up.
        ((WalleApplication) device.app).refreshContacts();
        device.settle();

        // A picture shared into the app while it is not running.
        device.startActivity(sharedImage());
        device.tap("coachmark_title");
        device.click("displayImage_next_button");
        device.tapText(BOB);
        device.tapText(CAROL);
        device.type("lpnSendBar_editText", "for you");
        device.tap("responseSendBtn");
        device.find("title_prompt_editText");

        device.back();
        assertFalse(shown("title_prompt_editText"));
        device.find("swipeToRefresh");
        device.back();
        assertFalse(shown("swipeToRefresh"));
        device.find("editor_whiteboard");
        assertTrue(pager().isLocked());
        device.back();
        device.find("camera_shutter_button");
        assertFalse(pager().isLocked());

        device.swipe("main_pager", LEFT);
        device.back();
        assertEquals(MainActivity.PAGE_CAMERA, pager().getCurrentItem());
        assertTrue(device.current() instanceof MainActivity);
        device.back();
        assertNull(device.current());
    }

    /** Lets the device run until the condition holds, as a user waits for something to load. */
    private void settleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            device.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private MainViewPager pager() {
        return (MainViewPager) device.find("main_pager");
    }

    private String text(String idName) {
        return ((TextView) device.find(idName)).getText().toString();
    }

    private boolean shown(String idName) {
        try {
            device.find(idName);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private int badge() {
        return PreferenceManager.getDefaultSharedPreferences(device.app).getInt(UpdateBadgeIconCount.PREF_BADGE_COUNT, -1);
    }

    private void assertThreadOpen(Store.Conversation conversation) {
        assertTrue(device.current() instanceof ConversationDetailActivity);
        assertEquals(String.valueOf(conversation.id), device.current().getIntent().getStringExtra("conversation_id"));
    }

    /** A conversation of this user and another, titled with its members as the app titles them. */
    private Store.Conversation conversation(String other) {
        Store.Conversation c = new Store.Conversation();
        c.id = store.nextId();
        c.members.add(ME);
        c.members.add(other);
        c.title = ME + "," + other;
        c.createdAt = c.modifiedAt = Store.now();
        store.conversations.put(c.id, c);
        return c;
    }

    /** A picture of one colour with a caption, sent some minutes ago. */
    private Store.Message picture(Store.Conversation c, String from, String text, int color, int minutesAgo) {
        Store.Message m = new Store.Message();
        m.id = store.nextId();
        m.conversationId = c.id;
        m.fromUser = from;
        m.text = text;
        m.type = m.attachmentType = "image";
        m.attachmentUrl = store.putFile(Device.png(color, 40, 30), "image/png", ".png");
        m.createdAt = m.modifiedAt = OffsetDateTime.now(ZoneOffset.UTC).minusMinutes(minutesAgo).withNano(0)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
        store.messages.put(m.id, m);
        return m;
    }

    /** A picture shared into the app from another one, as the system delivers it. */
    private Intent sharedImage() throws IOException {
        File file = new File(device.app.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Device.png(Color.YELLOW, 40, 30));
        }
        return new Intent(Intent.ACTION_SEND).setType("image/png").setPackage(device.app.getPackageName())
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }
}
