package com.elberen.walle.thread;

import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import static com.elberen.walle.thread.ThreadScene.BOB;
import static com.elberen.walle.thread.ThreadScene.BOB_SHOWN;
import static com.elberen.walle.thread.ThreadScene.ME;
import static org.junit.Assert.assertEquals;
import standin.DeviceTestRunner;

/** Job 4: a send the server rejects, and its resend. */
@RunWith(DeviceTestRunner.class)
public class FailedSendTest {

    private ThreadScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void marksTheBubbleAndTappingItResends() throws Exception {
        scene = new ThreadScene().conversation();
        scene.said(BOB, "look", Color.RED, 2);
        scene.openThread();

        // Bob takes alice out of the conversation, so the server refuses what she sends.
        scene.bob.removeMember(scene.conversation, ME);
        scene.device.type("lpnSendBar_editText", "hello?");
        scene.device.click("responseSendBtn");
        assertEquals(Arrays.asList(BOB + ": look"), scene.serverMessages());
        assertEquals(Arrays.asList("left " + BOB_SHOWN + ": look", "right Me: hello? !"), scene.bubbles());

        scene.bob.addMember(scene.conversation, ME);
        scene.device.clickItem("list", "hello?");
        assertEquals(Arrays.asList(BOB + ": look", ME + ": hello?"), scene.serverMessages());
        assertEquals(Arrays.asList(BOB + ": look", ME + ": hello?"), scene.storedMessages(scene.conversation));
        assertEquals(Arrays.asList("left " + BOB_SHOWN + ": look", "right Me: hello?"), scene.bubbles());
    }
}
