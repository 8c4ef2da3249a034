package com.elberen.walle.camera;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.server.Store;

import static com.elberen.walle.camera.CameraScene.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: the thread's edit button opens the picture shown in the editor; the edit is sent back. */
@RunWith(RobolectricTestRunner.class)
public class EditShownPictureTest {

    private static final int GREEN = 0xFF00FF00;

    private CameraScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void editButtonOpensTheShownPictureAndSendsTheEdit() throws Exception {
        scene = new CameraScene().inThreadWithBobsPicture(GREEN);

        scene.device.click("stickerBtn");
        Bitmap shown = scene.editorPicture();
        assertTrue(near(GREEN, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)));

        scene.device.click("displayImage_next_button");
        List<Store.Message> sent = scene.sentToBob();
        assertEquals(1, sent.size());
        Bitmap picture = scene.picture(sent.get(0));
        assertTrue(near(GREEN, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)));
    }
}
