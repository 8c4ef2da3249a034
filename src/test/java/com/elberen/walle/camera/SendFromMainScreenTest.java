package com.elberen.walle.camera;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elberen.walle.camera.CameraScene.FRONT_SCENE;
import static com.elberen.walle.camera.CameraScene.near;
import static com.elberen.walle.camera.CameraScene.shown;
import static org.junit.Assert.assertTrue;

/** Job 5, up to the contacts: send in the editor opens the contact picker with the picture. */
@RunWith(RobolectricTestRunner.class)
public class SendFromMainScreenTest {

    private CameraScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void sendOpensTheContactPickerWithTheSavedPicture() throws Exception {
        scene = new CameraScene().onCameraPage();
        scene.device.click("camera_shutter_button");
        scene.device.click("displayImage_draw_button");
        scene.device.click("color_btn_g");
        scene.device.drag("editor_whiteboard", 40, 150, 280, 150);

        scene.device.click("displayImage_next_button");
        Bitmap attached = shown(scene.device.find("attachedImage"));
        assertTrue(near(FRONT_SCENE, attached.getPixel(attached.getWidth() / 2, attached.getHeight() * 300 / 470)));
        assertTrue(near(0xFF4F9D44, attached.getPixel(attached.getWidth() / 2, attached.getHeight() * 150 / 470)));
        assertTrue(scene.device.screen().contains("lpnSendBar_editText"));
    }
}
