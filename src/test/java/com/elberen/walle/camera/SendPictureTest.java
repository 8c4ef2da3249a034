package com.elberen.walle.camera;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import standin.DeviceTestRunner;
import standin.server.Store;

import static com.elberen.walle.camera.CameraScene.FRONT_SCENE;
import static com.elberen.walle.camera.CameraScene.GREEN;
import static com.elberen.walle.camera.CameraScene.GREEN_STROKE;
import static com.elberen.walle.camera.CameraScene.near;
import static com.elberen.walle.camera.CameraScene.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 5 and 6: what the editor sends goes to the contact picker on the main screen, and into the
 * conversation from a thread's camera and edit buttons.
 */
@RunWith(DeviceTestRunner.class)
public class SendPictureTest {

    private CameraScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void sendOpensTheContactPickerWithTheSavedPicture() throws Exception {
        scene = new CameraScene().onCameraPage();
        scene.shoot();
        scene.device.click("displayImage_draw_button");
        scene.device.click("color_btn_g");
        scene.device.drag("editor_whiteboard", 40, 150, 280, 150);

        scene.device.click("displayImage_next_button");
        scene.await(() -> ((ImageView) scene.device.find("attachedImage")).getDrawable() instanceof BitmapDrawable);
        Bitmap attached = shown(scene.device.find("attachedImage"));
        assertTrue(near(FRONT_SCENE, attached.getPixel(attached.getWidth() / 2, attached.getHeight() * 300 / 470)));
        assertTrue(near(GREEN_STROKE, attached.getPixel(attached.getWidth() / 2, attached.getHeight() * 150 / 470)));
        assertTrue(scene.device.screen().contains("lpnSendBar_editText"));
    }

    @Test
    public void cameraButtonSendsThePictureToTheThread() throws Exception {
        scene = new CameraScene().inThreadWithBobsPicture(GREEN);

        scene.device.click("cameraBtn");
        scene.shoot();
        scene.device.click("displayImage_next_button");

        List<Store.Message> sent = scene.awaitSentToBob(1);
        assertEquals(1, sent.size());
        assertEquals("image", sent.get(0).attachmentType);
        Bitmap picture = scene.picture(sent.get(0));
        assertTrue(near(FRONT_SCENE, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)));
        assertFalse(scene.showsOnTop("camera_shutter_button") || scene.showsOnTop("editor_whiteboard"));
    }

    @Test
    public void editButtonOpensTheShownPictureAndSendsTheEdit() throws Exception {
        scene = new CameraScene().inThreadWithBobsPicture(GREEN);

        scene.device.click("stickerBtn");
        scene.awaitEditor();
        Bitmap shown = scene.editorPicture();
        assertTrue(near(GREEN, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));

        scene.device.click("displayImage_next_button");
        List<Store.Message> sent = scene.awaitSentToBob(1);
        assertEquals(1, sent.size());
        Bitmap picture = scene.picture(sent.get(0));
        assertTrue(near(GREEN, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)));
    }
}
