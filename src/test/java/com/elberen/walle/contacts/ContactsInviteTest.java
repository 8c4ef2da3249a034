package com.elberen.walle.contacts;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elberen.walle.R;
import com.elberen.walle.widgets.InviteContactView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;

import standin.Device;
import standin.DeviceTestRunner;
import standin.server.OtherUser;
import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The invite screen, the main screen's contacts page: invites, filtering, username search, sharing. */
@RunWith(DeviceTestRunner.class)
public class ContactsInviteTest {

    private Device device;
    private String invite;

    @Before
    public void setUp() throws Exception {
        device = Device.boot();
        invite = device.app.getString(R.string.trumpit_invite);
        device.contacts.add("Carol White", "(201) 555-0103");
        device.contacts.add("Dan Brown", "(201) 555-0104", "201-555-0114 work");
        device.contacts.add("Erin Green", "(201) 555-0105");
        device.signedUp("+12015550123", "alice");
        device.launch();
    }

    @After
    public void tearDown() {
        device.server.stop();
    }

    private ListView list() {
        return (ListView) device.find("page_contacts").findViewById(android.R.id.list);
    }

    @Test
    public void invitesAContactBySmsAndMarksTheRow() throws Exception {
        Flows.await(device, () -> Flows.holds(list(), "Carol White"));
        Flows.tapRow(device, list(), "Carol White");
        assertEquals(Collections.singletonList("2015550103: " + invite), device.smsSent());

        InviteContactView carol = (InviteContactView) Flows.row(list(), "Carol White");
        assertFalse(carol.isActive());
        Flows.tapRow(device, list(), "Carol White");
        assertEquals(1, device.smsSent().size());
    }

    @Test
    public void asksWhichNumberOfAContactWithSeveral() throws Exception {
        Flows.await(device, () -> Flows.holds(list(), "Dan Brown"));
        Flows.tapRow(device, list(), "Dan Brown");
        String dialog = device.screen();
        assertTrue(dialog.contains("\"Pick a number\""));
        assertTrue(dialog.contains("\"2015550104\"") && dialog.contains("\"2015550114\""));

        device.clickItem("select_dialog_listview", "1");
        assertEquals(Collections.singletonList("2015550114: " + invite), device.smsSent());
        assertFalse(((InviteContactView) Flows.row(list(), "Dan Brown")).isActive());
    }

    @Test
    public void typingFiltersTheContacts() throws Exception {
        Flows.await(device, () -> Flows.holds(list(), "Erin Green"));
        device.type("usernameSearch", "car");
        Flows.await(device, () -> !Flows.holds(list(), "Erin Green"));
        assertTrue(Flows.holds(list(), "Carol White"));
        assertFalse(Flows.holds(list(), "Dan Brown"));
    }

    @Test
    public void findsAUserByUsernameAndAddsThemAsFriend() throws Exception {
        OtherUser dave = new OtherUser(device.server, "+13125550199", "dave");
        View results = device.find("page_contacts").findViewById(R.id.resultsWidget);

        device.type("usernameSearch", "nobody");
        Thread.sleep(1500);
        device.settle();
        assertEquals(View.GONE, results.getVisibility());

        device.type("usernameSearch", "dave");
        Flows.await(device, () -> results.isShown());
        assertTrue(Flows.holds(results, "dave"));

        device.click("add_button");
        Flows.await(device, () -> Flows.holds(list(), "dave"));
        assertFalse(results.isShown());
        Store.User alice = device.server.store.userByPhone("+12015550123");
        assertEquals(Collections.singleton(dave.user.id), alice.friends);
        assertEquals("alice", device.server.store.friendRequests.values().iterator().next().fromUsername);
    }

    @Test
    public void theShareItemOffersTheInviteToOtherApps() {
        device.click("action_share");
        Intent chooser = device.unresolved.get(device.unresolved.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Invite", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(invite, share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }
}
