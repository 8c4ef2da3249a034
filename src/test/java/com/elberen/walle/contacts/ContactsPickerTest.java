package com.elberen.walle.contacts;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.elberen.walle.adapters.WalleContactsArrayAdapter.ContactPickerItem;
import com.elberen.walle.data.provider.WalleContent;
import com.elberen.walle.events.WalleContactsEvent;
import com.elberen.walle.utils.ConversationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;
import standin.Device;
import standin.DeviceTestRunner;
import standin.server.OtherUser;
import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contact picker the camera page opens after the editor: its sections, sending, the group
 * title prompt, pull to refresh, and the background look-ups that fill it.
 */
@RunWith(DeviceTestRunner.class)
public class ContactsPickerTest {

    private static final String ALICE = "+12015550123";
    private static final String BOB = "+12015550102";
    private static final String CAROL = "+12015550103";
    private static final String DAN = "+12015550104";
    private static final String ERIN = "+12015550105";

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = Device.boot();
        new OtherUser(device.server, BOB, "bob");
        Flows.hintRead(device);
    }

    @After
    public void tearDown() {
        device.server.stop();
    }

    private void launch() {
        device.signedUp(ALICE, "alice");
        device.launch();
    }

    /** Bob wrote to a group of Alice, himself and the members given. */
    private void groupMessage(String... members) {
        Store store = device.server.store;
        Store.Conversation conversation = new Store.Conversation();
        conversation.id = store.nextId();
        conversation.members.addAll(Arrays.asList(ALICE, BOB));
        conversation.members.addAll(Arrays.asList(members));
        conversation.createdAt = conversation.modifiedAt = Store.now();
        store.conversations.put(conversation.id, conversation);
        Store.Message message = new Store.Message();
        message.id = store.nextId();
        message.conversationId = conversation.id;
        message.fromUser = BOB;
        message.text = "hi all";
        message.type = "text";
        message.createdAt = message.modifiedAt = Store.now();
        store.messages.put(message.id, message);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(((ContactPickerItem) list.getItemAtPosition(i)).getName());
        }
        return rows;
    }

    /** Pulls the list down and waits for the friends read that follows the upload. */
    private void pullToRefresh(ListView list, String... expectedRows) throws InterruptedException {
        device.pullDown("swipeToRefresh");
        try {
            Flows.await(device, () -> rows(list).equals(Arrays.asList(expectedRows)));
        } catch (AssertionError e) {
            throw new AssertionError(rows(list).toString());
        }
    }

    private boolean conversationOf(String... members) {
        return ConversationUtils.lookupExistingConversation(device.app, ConversationUtils.ConversationType.NATIVE,
                Arrays.asList(members)) != null;
    }

    @Test
    public void picksFriendsForTheMessageAndContactsForAnInvite() throws Exception {
        device.contacts.add("Bob Stone", "(201) 555-0102");
        device.contacts.add("Erin Green", "(201) 555-0105");
        groupMessage(ERIN);
        launch();
        ListView list = Flows.openPicker(device);
        pullToRefresh(list, "Recent groups", "Erin Green, Bob Stone", "Friends", "Bob Stone",
                "Contacts", "Erin Green");
        Flows.tapRow(device, list, "Bob Stone");
        Flows.tapRow(device, list, "Erin Green");
        device.type("lpnSendBar_editText", "Look!");
        device.click("responseSendBtn");
        Flows.await(device, () -> conversationOf(BOB, ALICE));
        assertEquals(Collections.singletonList(ERIN + ": " + device.app.getString(com.elberen.walle.R.string.trumpit_invite)),
                device.smsSent());
        assertFalse(device.screen().contains("#swipeToRefresh"));
    }

    @Test
    public void twoFriendsAreAskedForAGroupTitle() throws Exception {
        device.contacts.add("Bob Stone", "(201) 555-0102");
        device.contacts.add("Dan Brown", "(201) 555-0104");
        new OtherUser(device.server, DAN, "dan");
        launch();
        ListView list = Flows.openPicker(device);
        pullToRefresh(list, "Friends", "Bob Stone", "Dan Brown");
        Flows.tapRow(device, list, "Bob Stone");
        Flows.tapRow(device, list, "Dan Brown");

        device.click("responseSendBtn");
        assertEquals("Bob Stone,Dan Brown", ((TextView) device.find("title_prompt_editText")).getHint().toString());
        device.click("removeTitlePromptImageButton");
        assertFalse(device.screen().contains("#title_prompt_editText"));
        assertFalse(conversationOf(BOB, DAN, ALICE));

        device.click("responseSendBtn");
        device.type("title_prompt_editText", "Hiking");
        device.click("title_prompt_send_imageButton");
        Flows.await(device, () -> conversationOf(BOB, DAN, ALICE));
        try (Cursor c = device.app.getContentResolver().query(WalleContent.Dbconversation.CONTENT_URI, null,
                WalleContent.Dbconversation.Columns.TITLE.getName() + "=?", new String[]{"Hiking"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void pullToRefreshUploadsTheAddressBookAndMovesNewUsersIntoFriends() throws Exception {
        device.contacts.add("Bob Stone", "(201) 555-0102");
        device.contacts.add("Carol White", "(201) 555-0103");
        device.contacts.add("Erin Green", "(201) 555-0105");
        launch();
        ListView list = Flows.openPicker(device);
        assertEquals(Arrays.asList("Friends", "Contacts", "Bob Stone", "Carol White", "Erin Green"), rows(list));

        pullToRefresh(list, "Friends", "Bob Stone", "Contacts", "Carol White", "Erin Green");
        assertEquals(new java.util.HashSet<>(Arrays.asList(BOB, CAROL, ERIN)),
                device.server.store.userByPhone(ALICE).addressBook);
        // The only friend, with no recent groups, comes checked.
        assertTrue(list.isItemChecked(1));

        new OtherUser(device.server, CAROL, "carol");
        pullToRefresh(list, "Friends", "Bob Stone", "Carol White", "Contacts", "Erin Green");
        NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Carol White has joined TrumpIt!", shadowOf(notifications).getNotification(2)
                .extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertFalse(((android.support.v4.widget.SwipeRefreshLayout) device.find("swipeToRefresh")).isRefreshing());
    }

    @Test
    public void lookupsPostFriendsGroupsAndContactsAndLeavingThePickerRefreshesGroups() throws Exception {
        device.contacts.add("Bob Stone", "(201) 555-0102");
        device.contacts.add("Carol White", "(201) 555-0103");
        groupMessage(CAROL);
        launch();
        ListView list = Flows.openPicker(device);
        pullToRefresh(list, "Recent groups", "Carol White, Bob Stone", "Friends", "Bob Stone",
                "Contacts", "Carol White");
        WalleContactsEvent looked = EventBus.getDefault().getStickyEvent(WalleContactsEvent.class);
        assertEquals(BOB, looked.getTrumpitFriends().get(0).getPhoneNumber());
        assertEquals(Arrays.asList(CAROL, BOB), looked.getRecentGroups().get(0).getNumbers());
        assertEquals(CAROL, looked.getRemainingContacts().get(0).getPhoneNumber());

        device.back();
        Flows.await(device, () -> EventBus.getDefault().getStickyEvent(WalleContactsEvent.class) != looked);
        WalleContactsEvent updated = EventBus.getDefault().getStickyEvent(WalleContactsEvent.class);
        assertSame(looked.getTrumpitFriends(), updated.getTrumpitFriends());
        assertSame(looked.getRemainingContacts(), updated.getRemainingContacts());
        assertNotSame(looked.getRecentGroups(), updated.getRecentGroups());
        assertEquals("Carol White, Bob Stone", updated.getRecentGroups().get(0).getName());
    }
}
