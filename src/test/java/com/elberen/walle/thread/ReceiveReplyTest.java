package com.elberen.walle.thread;

import android.graphics.Color;

import com.elberen.walle.events.RequestMessageListEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import de.greenrobot.event.EventBus;

import static com.elberen.walle.thread.ThreadScene.BOB;
import static com.elberen.walle.thread.ThreadScene.BOB_SHOWN;
import static org.junit.Assert.assertEquals;
import standin.DeviceTestRunner;

/** Job 3: a reply another member posts on the server. */
@RunWith(DeviceTestRunner.class)
public class ReceiveReplyTest {

    private ThreadScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void appearsAfterTheMessageListRefresh() throws Exception {
        scene = new ThreadScene().conversation();
        scene.said(BOB, "look", Color.RED, 2);
        scene.openThread();

        scene.bob.post(scene.conversation, "still there?");
        scene.device.settle();
        assertEquals(Arrays.asList("left " + BOB_SHOWN + ": look"), scene.bubbles());

        // What the app posts when a conversation changes (a push, an added member).
        EventBus.getDefault().post(new RequestMessageListEvent(1));
        scene.device.settle();
        assertEquals(Arrays.asList("left " + BOB_SHOWN + ": look", "left still there?"), scene.bubbles());
    }
}
