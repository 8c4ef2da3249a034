package com.elberen.walle.camera;

import android.hardware.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elberen.walle.camera.CameraScene.BACK_SCENE;
import static com.elberen.walle.camera.CameraScene.near;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The camera page when another app holds its camera: the shutter does nothing, the other works. */
@RunWith(RobolectricTestRunner.class)
public class CameraInUseTest {

    private CameraScene scene;
    private Camera heldElsewhere;

    @After
    public void tearDown() {
        heldElsewhere.release();
        scene.device.server.stop();
    }

    @Test
    public void shutterWaitsForACameraThatIsFree() throws Exception {
        scene = new CameraScene();
        heldElsewhere = Camera.open(1);
        scene.onCameraPage();

        scene.device.click("camera_shutter_button");
        assertFalse(scene.device.screen().contains("editor_whiteboard"));

        scene.device.click("camera_switch_button");
        scene.device.click("camera_shutter_button");
        assertTrue(near(BACK_SCENE, scene.editorPicture().getPixel(160, 235)));
    }
}
