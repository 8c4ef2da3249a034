package com.elberen.walle.camera;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elberen.walle.camera.CameraScene.BACK_SCENE;
import static com.elberen.walle.camera.CameraScene.FRONT_SCENE;
import static com.elberen.walle.camera.CameraScene.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: switching between the front and back cameras. */
@RunWith(RobolectricTestRunner.class)
public class SwitchCameraTest {

    private CameraScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void switchRemembersTheCameraAndPreviewsIt() throws Exception {
        scene = new CameraScene().onCameraPage();

        scene.device.click("camera_switch_button");
        assertEquals("rfc", lastUsedCamera());
        scene.device.click("camera_shutter_button");
        assertTrue(near(BACK_SCENE, scene.editorPicture().getPixel(160, 235)));

        scene.device.back();
        scene.device.click("camera_switch_button");
        assertEquals("ffc", lastUsedCamera());
        scene.device.click("camera_shutter_button");
        assertTrue(near(FRONT_SCENE, scene.editorPicture().getPixel(160, 235)));
    }

    private String lastUsedCamera() {
        return PreferenceManager.getDefaultSharedPreferences(scene.device.app).getString("lastUsedCamera", null);
    }
}
