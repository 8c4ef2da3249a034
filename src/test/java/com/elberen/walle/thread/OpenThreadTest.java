package com.elberen.walle.thread;

import android.graphics.Color;

import com.elberen.walle.ConversationDetailActivity;
import com.elberen.walle.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import standin.DeviceTestRunner;
import standin.server.Store;

import static com.elberen.walle.thread.ThreadScene.BOB;
import static com.elberen.walle.thread.ThreadScene.BOB_SHOWN;
import static com.elberen.walle.thread.ThreadScene.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 1: a thread opened from the inbox. */
@RunWith(DeviceTestRunner.class)
public class OpenThreadTest {

    private ThreadScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void showsPictureAndBubblesThenIsMarkedRead() throws Exception {
        scene = new ThreadScene().conversation();
        scene.said(BOB, "look", Color.RED, 3);
        scene.said(ME, "wow", 0, 2);
        Store.Message last = scene.said(BOB, "right?", 0, 1);

        scene.openThread();
        assertTrue(scene.device.current() instanceof ConversationDetailActivity);
        assertEquals(Color.RED, scene.pagerColor());
        assertEquals(Arrays.asList("left " + BOB_SHOWN + ": look", "right Me: wow", "left " + BOB_SHOWN + ": right?"),
                scene.bubbles());

        scene.device.back();
        assertTrue(scene.device.current() instanceof MainActivity);
        assertFalse(scene.shows("unreadCounter"));
        assertEquals(last.id, (long) scene.store.conversations.get(scene.conversation).lastRead.get(ME));
    }
}
