package com.elberen.walle.camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elberen.walle.widgets.MainViewPager;

import static com.elberen.walle.camera.CameraScene.FRONT_SCENE;
import static com.elberen.walle.camera.CameraScene.near;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 1: the shutter on the main screen's camera page opens the editor with the picture. */
@RunWith(RobolectricTestRunner.class)
public class TakePhotoTest {

    private CameraScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void shutterOpensTheEditorAndBackReturnsToALiveCamera() throws Exception {
        scene = new CameraScene().onCameraPage();
        MainViewPager pager = (MainViewPager) scene.device.find("main_pager");

        scene.device.click("camera_shutter_button");
        assertTrue(near(FRONT_SCENE, scene.editorPicture().getPixel(160, 235)));
        assertTrue(pager.isLocked());

        scene.device.back();
        assertFalse(pager.isLocked());
        assertFalse(scene.device.screen().contains("editor_whiteboard"));
        // The preview runs again: the camera takes the next picture.
        scene.device.click("camera_shutter_button");
        assertTrue(near(FRONT_SCENE, scene.editorPicture().getPixel(160, 235)));
    }
}
