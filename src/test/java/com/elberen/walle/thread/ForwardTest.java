package com.elberen.walle.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import standin.DeviceTestRunner;
import standin.server.OtherUser;
import standin.server.Store;

import static com.elberen.walle.thread.ThreadScene.BOB;
import static com.elberen.walle.thread.ThreadScene.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 7: forwarding the shown picture to another conversation. */
@RunWith(DeviceTestRunner.class)
public class ForwardTest {

    private static final String CAROL = "+12015550188";

    private ThreadScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void sendsThePictureToTheConversationOfTheChosenContacts() throws Exception {
        scene = new ThreadScene().conversation();
        new OtherUser(scene.device.server, CAROL, "carol_3");
        scene.device.contacts.add("Carol White", "(201) 555-0188");
        scene.said(BOB, "look", Color.RED, 3);
        scene.openThread();

        scene.device.click("forwardBtn");
        scene.device.click("displayImage_next_button");
        assertTrue(scene.shows("swipeToRefresh"));
        scene.pickFriend("Carol White");
        scene.device.settle();

        Store.Message forwarded = scene.newestOnServer();
        assertEquals(ME, forwarded.fromUser);
        assertEquals(Arrays.asList(CAROL, ME), scene.store.conversations.get(forwarded.conversationId).members);
        // The server serves the picture back: bob's red one (as a JPEG, near enough).
        String url = forwarded.attachmentUrl;
        byte[] file = scene.store.file(url.substring(url.lastIndexOf('/') + 1)).data;
        Bitmap sent = BitmapFactory.decodeByteArray(file, 0, file.length);
        int middle = sent.getPixel(sent.getWidth() / 2, sent.getHeight() / 2);
        assertTrue(Color.red(middle) > 240 && Color.green(middle) < 16 && Color.blue(middle) < 16);

        scene.device.back();
        assertEquals("Carol", ((TextView) scene.device.find("title")).getText().toString());
    }
}
