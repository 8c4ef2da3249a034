package com.elberen.walle.contacts;

import android.preference.PreferenceManager;
import android.widget.ListView;

import com.elberen.walle.MainActivity;
import com.elberen.walle.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.Collections;

import standin.Device;
import standin.DeviceTestRunner;
import standin.server.OtherUser;
import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sign-up's invite step, and the friend requests that sign-up fetches. */
@RunWith(DeviceTestRunner.class)
public class ContactsTourTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = Device.boot();
    }

    @After
    public void tearDown() {
        device.server.stop();
    }

    @Test
    public void theTourInvitesTheTopContactsAndMovesOn() throws Exception {
        device.contacts.setUsage(device.contacts.add("Bob Stone", "(201) 555-0102"), true, 5);
        device.contacts.setUsage(device.contacts.add("Carol White", "(201) 555-0103"), false, 3);
        device.contacts.add("Erin Green", "(201) 555-0105");
        Flows.signUp(device, "2015550123", "alice");
        ListView list = (ListView) device.find("list");
        Flows.await(device, () -> list.getCount() == 5);
        for (int i = 0; i < 5; i++) {
            assertEquals("row " + i, i > 0, list.isItemChecked(i));
        }

        device.click("add_friends_button1");
        String invite = device.app.getString(R.string.trumpit_invite);
        assertEquals(Arrays.asList("+12015550103: " + invite, "+12015550102: " + invite, "+12015550105: " + invite),
                device.smsSent());
        assertTrue(device.current() instanceof MainActivity);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(device.app).getBoolean("passedIntroTour", false));
    }

    @Test
    public void friendRequestsShowOnTheInviteScreenToAcceptOrDecline() throws Exception {
        OtherUser alice = new OtherUser(device.server, "+12015550123", "alice");
        OtherUser bob = new OtherUser(device.server, "+12015550102", "bob");
        OtherUser carol = new OtherUser(device.server, "+13125550103", "carol");
        bob.addFriend("alice");
        carol.addFriend("alice");
        Flows.signUp(device, "2015550123", null);
        // With nobody to invite, the tour asks once, then lets her through.
        device.click("add_friends_button1");
        assertTrue(device.screen().contains("\"Invite your friends\""));
        device.click("button1");
        device.click("add_friends_button1");
        assertTrue(device.current() instanceof MainActivity);

        ListView list = (ListView) device.find("page_contacts").findViewById(android.R.id.list);
        Flows.await(device, () -> Flows.holds(list, "Added Me") && Flows.holds(list, "bob") && Flows.holds(list, "carol"));

        Flows.row(list, "bob").findViewById(R.id.add_button).performClick();
        Flows.await(device, () -> alice.user.friends.contains(bob.user.id) && Flows.holds(list, "Trumpit Friends"));

        Flows.row(list, "carol").findViewById(R.id.cancel_button).performClick();
        Flows.await(device, () -> !Flows.holds(list, "carol"));
        // Bob's request stays; adding Bob sent him one from Alice.
        java.util.Set<String> requests = new java.util.HashSet<>();
        for (Store.FriendRequest request : device.server.store.friendRequests.values()) {
            requests.add(request.fromUsername + ">" + request.toUserId);
        }
        assertEquals(new java.util.HashSet<>(Arrays.asList("bob>" + alice.user.id, "alice>" + bob.user.id)), requests);
        assertEquals(Collections.singleton(bob.user.id), alice.user.friends);
    }
}
