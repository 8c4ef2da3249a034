package com.elberen.walle.camera;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 7: a video recorded from a thread is sent into it, once however fast the send is tapped. */
@RunWith(RobolectricTestRunner.class)
public class SendVideoTest {

    private CameraScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void sendPostsTheVideoOncePerThreeSeconds() throws Exception {
        scene = new CameraScene().inThreadWithBobsPicture(0xFF00FF00);
        scene.device.click("cameraBtn");
        scene.device.hold("camera_shutter_button", 3000);

        View send = scene.device.find("sendVideo");
        send.performClick();
        send.performClick();
        scene.device.settle();

        List<Store.Message> sent = scene.sentToBob();
        assertEquals(1, sent.size());
        assertEquals("video", sent.get(0).attachmentType);
        assertTrue(scene.store.file(sent.get(0).attachmentUrl.substring(
                sent.get(0).attachmentUrl.lastIndexOf('/') + 1)).data.length > 0);
        assertFalse(scene.showsOnTop("sendVideo") || scene.showsOnTop("camera_shutter_button"));
    }
}
