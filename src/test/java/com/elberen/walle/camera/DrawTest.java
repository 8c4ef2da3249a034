package com.elberen.walle.camera;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elberen.walle.camera.CameraScene.FRONT_SCENE;
import static com.elberen.walle.camera.CameraScene.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 2: drawing on the picture in the colour picked from the toolbar, and clearing it. */
@RunWith(RobolectricTestRunner.class)
public class DrawTest {

    /** The third colour of the toolbar, green, as the pen lays it: at alpha 235 over the scene. */
    private static final int GREEN_ON_SCENE = 0xFF4F9D44;

    private CameraScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void strokeTakesThePickedColourAndResetClearsIt() throws Exception {
        scene = new CameraScene().onCameraPage();
        scene.device.click("camera_shutter_button");

        scene.device.click("displayImage_draw_button");
        scene.device.click("color_btn_g");
        scene.device.drag("editor_whiteboard", 40, 150, 280, 150);
        Bitmap drawn = scene.editorPicture();
        assertTrue(near(GREEN_ON_SCENE, drawn.getPixel(160, 150)));
        assertTrue(near(FRONT_SCENE, drawn.getPixel(160, 300)));
        assertEquals(View.VISIBLE, scene.device.find("displayImage_reset_button").getVisibility());

        scene.device.click("displayImage_reset_button");
        assertTrue(near(FRONT_SCENE, scene.editorPicture().getPixel(160, 150)));
        assertFalse(scene.device.screen().contains("displayImage_reset_button"));
    }
}
