package com.elberen.walle.camera;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elberen.walle.widgets.WhiteBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 3: typed text is placed on the picture, dragged, and sent as part of it. */
@RunWith(RobolectricTestRunner.class)
public class AddTextTest {

    private CameraScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void typedTextIsPlacedDraggedAndDrawnIntoThePicture() throws Exception {
        scene = new CameraScene().onCameraPage();
        scene.device.click("camera_shutter_button");
        WhiteBoard board = (WhiteBoard) scene.device.find("editor_whiteboard");

        scene.device.click("displayImage_text_button");
        scene.device.type("filter_editText", "Hello");
        scene.device.done("filter_editText");
        ViewGroup stickers = (ViewGroup) scene.device.find("imageEditor_stickerContainerFrameLayout");
        assertEquals(1, stickers.getChildCount());
        TextView text = (TextView) stickers.getChildAt(0);
        assertEquals("Hello", text.getText().toString());
        assertFalse(scene.device.screen().contains("filter_editText"));

        Rect placed = bounds(text);
        scene.device.drag("imageEditor_stickerContainerFrameLayout",
                placed.centerX(), placed.centerY(), placed.centerX() + 40, placed.centerY() + 200);
        Rect dragged = bounds(text);
        assertEquals(placed.left + 40, dragged.left);
        assertEquals(placed.top + 200, dragged.top);

        scene.device.click("displayImage_next_button");
        Bitmap sent = board.getBitmap();
        assertTrue(hasWhite(sent, dragged));
        assertFalse(hasWhite(sent, placed));
    }

    private static Rect bounds(TextView view) {
        return new Rect((int) view.getX(), (int) view.getY(),
                (int) view.getX() + view.getWidth(), (int) view.getY() + view.getHeight());
    }

    private static boolean hasWhite(Bitmap picture, Rect area) {
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                if (picture.getPixel(x, y) == 0xFFFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }
}
