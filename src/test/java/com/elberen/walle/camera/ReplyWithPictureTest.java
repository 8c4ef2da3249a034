package com.elberen.walle.camera;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.server.Store;

import static com.elberen.walle.camera.CameraScene.FRONT_SCENE;
import static com.elberen.walle.camera.CameraScene.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 6: the thread's camera button takes a picture and sends it into that conversation. */
@RunWith(RobolectricTestRunner.class)
public class ReplyWithPictureTest {

    private CameraScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void cameraButtonSendsThePictureToTheThread() throws Exception {
        scene = new CameraScene().inThreadWithBobsPicture(0xFF00FF00);

        scene.device.click("cameraBtn");
        scene.device.click("camera_shutter_button");
        scene.device.click("displayImage_next_button");

        List<Store.Message> sent = scene.sentToBob();
        assertEquals(1, sent.size());
        assertEquals("image", sent.get(0).attachmentType);
        Bitmap picture = scene.picture(sent.get(0));
        assertTrue(near(FRONT_SCENE, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)));
        assertFalse(scene.showsOnTop("camera_shutter_button") || scene.showsOnTop("editor_whiteboard"));
    }
}
