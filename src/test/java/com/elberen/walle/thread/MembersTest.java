package com.elberen.walle.thread;

import android.graphics.Color;

import com.elberen.walle.ConversationMembersActivity;
import com.elberen.walle.MainActivity;
import com.elberen.walle.utils.ConversationUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import static com.elberen.walle.thread.ThreadScene.BOB;
import static com.elberen.walle.thread.ThreadScene.BOB_SHOWN;
import static com.elberen.walle.thread.ThreadScene.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import standin.DeviceTestRunner;

/** Job 5: the members screen, and leaving the group from it. */
@RunWith(DeviceTestRunner.class)
public class MembersTest {

    private static final String CAROL = "+12015550188";
    private static final String CAROL_SHOWN = "+1 201-555-0188";

    private ThreadScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void listsMembersAndLeavingClosesTheThreadForGood() throws Exception {
        scene = new ThreadScene().conversation();
        scene.said(BOB, "look", Color.RED, 2);
        scene.openThread();

        scene.device.click("action_settings");
        assertTrue(scene.device.current() instanceof ConversationMembersActivity);
        assertEquals(Arrays.asList("Me " + ME, BOB_SHOWN + " " + BOB), scene.members());

        // The bulk add sends its numbers as the form field the server reads.
        ConversationUtils.addMembers2(scene.device.app, String.valueOf(scene.conversation), new String[]{CAROL});
        scene.device.settle();
        assertEquals(Arrays.asList(ME, BOB, CAROL), scene.store.conversations.get(scene.conversation).members);
        assertEquals(Arrays.asList("Me " + ME, BOB_SHOWN + " " + BOB, CAROL_SHOWN + " " + CAROL), scene.members());

        scene.device.click("footer_leave_group_textView");
        scene.device.click("button1");
        assertEquals(Arrays.asList(BOB, CAROL), scene.store.conversations.get(scene.conversation).members);
        assertTrue(scene.device.current() instanceof MainActivity);

        // Back in the thread, there is nothing left to answer with, nor anyone to add or leave.
        scene.device.clickItem("list", "0");
        assertFalse(scene.shows("sendBar"));
        assertTrue(scene.shows("conversation_detail_leftGroup"));
        scene.device.click("action_settings");
        assertEquals(Arrays.asList(BOB_SHOWN + " " + BOB, CAROL_SHOWN + " " + CAROL), scene.members());
        assertFalse(scene.shows("footer_leave_group_textView"));
    }
}
