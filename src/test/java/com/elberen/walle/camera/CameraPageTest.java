package com.elberen.walle.camera;

import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.elberen.walle.widgets.MainViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.DeviceTestRunner;

import static com.elberen.walle.camera.CameraScene.BACK_SCENE;
import static com.elberen.walle.camera.CameraScene.FRONT_SCENE;
import static com.elberen.walle.camera.CameraScene.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 1: the shutter on the main screen's camera page opens the editor with the picture; Back
 * returns to the camera; the switch button changes cameras; a camera another app holds is left.
 */
@RunWith(DeviceTestRunner.class)
public class CameraPageTest {

    private CameraScene scene;

    private Camera heldElsewhere;

    @After
    public void tearDown() {
        if (heldElsewhere != null) {
            heldElsewhere.release();
        }
        scene.device.server.stop();
    }

    @Test
    public void shutterOpensTheEditorAndBackReturnsToALiveCamera() throws Exception {
        scene = new CameraScene().onCameraPage();
        MainViewPager pager = (MainViewPager) scene.device.find("main_pager");

        scene.shoot();
        assertTrue(near(FRONT_SCENE, scene.editorPicture().getPixel(160, 235)));
        assertTrue(pager.isLocked());

        scene.device.back();
        assertFalse(pager.isLocked());
        assertFalse(scene.device.screen().contains("editor_whiteboard"));
        // The preview runs again: the camera takes the next picture.
        scene.shoot();
        assertTrue(near(FRONT_SCENE, scene.editorPicture().getPixel(160, 235)));
    }

    @Test
    public void switchRemembersTheCameraAndPreviewsIt() throws Exception {
        scene = new CameraScene().onCameraPage();

        scene.device.click("camera_switch_button");
        assertEquals("rfc", lastUsedCamera());
        scene.shoot();
        assertTrue(near(BACK_SCENE, scene.editorPicture().getPixel(160, 235)));

        scene.device.back();
        scene.device.click("camera_switch_button");
        assertEquals("ffc", lastUsedCamera());
        scene.shoot();
        assertTrue(near(FRONT_SCENE, scene.editorPicture().getPixel(160, 235)));
    }

    @Test
    public void shutterWaitsForACameraThatIsFree() throws Exception {
        scene = new CameraScene();
        heldElsewhere = Camera.open(1);
        scene.onCameraPage();

        scene.device.click("camera_shutter_button");
        assertFalse(scene.device.screen().contains("editor_whiteboard"));

        scene.device.click("camera_switch_button");
        scene.shoot();
        assertTrue(near(BACK_SCENE, scene.editorPicture().getPixel(160, 235)));
    }

    private String lastUsedCamera() {
        return PreferenceManager.getDefaultSharedPreferences(scene.device.app).getString("lastUsedCamera", null);
    }
}
