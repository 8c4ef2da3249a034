package com.elberen.walle.thread;

import android.graphics.Color;
import android.support.v7.widget.Toolbar;

import com.elberen.walle.utils.ConversationUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.elberen.walle.thread.ThreadScene.BOB;
import static com.elberen.walle.thread.ThreadScene.ME;
import static org.junit.Assert.assertEquals;
import standin.DeviceTestRunner;

/** Job 6: renaming the conversation. */
@RunWith(DeviceTestRunner.class)
public class RenameTest {

    private ThreadScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void storesTheTitleOnTheServerAndLocallyAndTheThreadShowsIt() throws Exception {
        scene = new ThreadScene().conversation();
        scene.said(BOB, "look", Color.RED, 2);
        scene.openThread();
        assertEquals("+12015550124", title());

        ConversationUtils.renameConversation(scene.device.current(), String.valueOf(scene.conversation), "Ski trip");
        scene.device.settle();
        assertEquals("Ski trip", scene.store.conversations.get(scene.conversation).title);
        assertEquals("Ski trip", ConversationUtils.getConversationById(scene.device.app, scene.conversation).getTitle());
        assertEquals("Ski trip", title());

        // A rename the server refuses (alice is no longer a member) changes nothing here.
        scene.bob.removeMember(scene.conversation, ME);
        ConversationUtils.renameConversation(scene.device.current(), String.valueOf(scene.conversation), "Gone");
        scene.device.settle();
        assertEquals("Ski trip", ConversationUtils.getConversationById(scene.device.app, scene.conversation).getTitle());
        assertEquals("Ski trip", title());
    }

    private String title() {
        return String.valueOf(((Toolbar) scene.device.find("toolbar")).getTitle());
    }
}
