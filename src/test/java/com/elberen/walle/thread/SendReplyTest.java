package com.elberen.walle.thread;

import android.graphics.Color;
import android.widget.TextView;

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

/** Job 2: a text reply from the response bar. */
@RunWith(DeviceTestRunner.class)
public class SendReplyTest {

    private ThreadScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void isPostedStoredShownAndNewestInTheInbox() throws Exception {
        scene = new ThreadScene().conversation();
        Store.Message picture = scene.said(BOB, "look", Color.RED, 2);
        scene.openThread();

        scene.device.type("lpnSendBar_editText", "hi bob");
        scene.device.click("responseSendBtn");

        assertEquals(Arrays.asList(BOB + ": look", ME + ": hi bob"), scene.serverMessages());
        // The reply carries the picture it answers.
        assertEquals(picture.attachmentUrl, scene.newestOnServer().attachmentUrl);
        assertEquals(Arrays.asList(BOB + ": look", ME + ": hi bob"), scene.storedMessages(scene.conversation));
        assertEquals(Arrays.asList("left " + BOB_SHOWN + ": look", "right Me: hi bob"), scene.bubbles());
        assertEquals("", text("lpnSendBar_editText"));

        scene.device.back();
        assertEquals("hi bob", text("snippet"));
    }

    private String text(String idName) {
        return ((TextView) scene.device.find(idName)).getText().toString();
    }
}
