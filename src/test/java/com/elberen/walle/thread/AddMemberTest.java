package com.elberen.walle.thread;

import android.graphics.Color;

import com.elberen.walle.ConversationDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import static com.elberen.walle.thread.ThreadScene.BOB;
import static com.elberen.walle.thread.ThreadScene.BOB_SHOWN;
import static com.elberen.walle.thread.ThreadScene.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import standin.DeviceTestRunner;
import standin.server.OtherUser;

/** Job 5: adding a contact from the members screen. */
@RunWith(DeviceTestRunner.class)
public class AddMemberTest {

    private static final String CAROL = "+12015550188";

    private ThreadScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void postsTheMemberAndTheListGrows() throws Exception {
        scene = new ThreadScene().conversation();
        new OtherUser(scene.device.server, CAROL, "carol_3");
        scene.device.contacts.add("Carol White", "(201) 555-0188");
        scene.said(BOB, "look", Color.RED, 3);
        scene.openThread();

        scene.device.click("action_settings");
        scene.device.click("footer_add_friends_to_group_button");
        assertTrue(scene.device.current() instanceof ConversationDetailActivity);
        assertTrue(scene.shows("swipeToRefresh"));
        scene.pickFriend("Carol White");
        scene.device.settle();
        assertEquals(Arrays.asList(ME, BOB, CAROL), scene.store.conversations.get(scene.conversation).members);

        scene.device.click("action_settings");
        assertEquals(Arrays.asList("Me " + ME, BOB_SHOWN + " " + BOB, "Carol White " + CAROL), scene.members());
    }
}
