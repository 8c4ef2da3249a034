package com.elberen.walle.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elberen.walle.R;
import com.elberen.walle.widgets.WhiteBoard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.DeviceTestRunner;

import static com.elberen.walle.camera.CameraScene.FRONT_SCENE;
import static com.elberen.walle.camera.CameraScene.GREEN_STROKE;
import static com.elberen.walle.camera.CameraScene.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 to 4: drawing, text and filters in the editor of a picture just taken. */
@RunWith(DeviceTestRunner.class)
public class EditorTest {

    private CameraScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void strokeTakesThePickedColourAndResetClearsIt() throws Exception {
        scene = new CameraScene().onCameraPage();
        scene.shoot();

        scene.device.click("displayImage_draw_button");
        scene.device.click("color_btn_g");
        scene.device.drag("editor_whiteboard", 40, 150, 280, 150);
        Bitmap drawn = scene.editorPicture();
        assertTrue(near(GREEN_STROKE, drawn.getPixel(160, 150)));
        assertTrue(near(FRONT_SCENE, drawn.getPixel(160, 300)));
        assertEquals(View.VISIBLE, scene.device.find("displayImage_reset_button").getVisibility());

        scene.device.click("displayImage_reset_button");
        assertTrue(near(FRONT_SCENE, scene.editorPicture().getPixel(160, 150)));
        assertFalse(scene.device.screen().contains("displayImage_reset_button"));
    }

    @Test
    public void typedTextIsPlacedDraggedAndDrawnIntoThePicture() throws Exception {
        scene = new CameraScene().onCameraPage();
        scene.shoot();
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

    @Test
    public void filterButtonCyclesTheFiltersAndSkipsTheUnusedSlots() throws Exception {
        scene = new CameraScene().onCameraPage();
        scene.shoot();
        // The filters are made one after another in the background; wait for the last one.
        CountDownLatch made = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(made::countDown);
        assertTrue(made.await(60, TimeUnit.SECONDS));
        int r = Color.red(FRONT_SCENE), g = Color.green(FRONT_SCENE), b = Color.blue(FRONT_SCENE);

        Bitmap picture = next(R.drawable.ic_love_filterfont);
        Bitmap stamp = BitmapFactory.decodeResource(scene.device.app.getResources(), R.drawable.filter_love);
        assertTrue(near(stamp.getPixel(stamp.getWidth() / 2, stamp.getHeight() / 2), centre(picture)));
        assertTrue(near(FRONT_SCENE, corner(picture)));

        picture = next(R.drawable.ic_jazz_filterfont);
        assertTrue(near(Color.rgb(Math.min(255, (int) (0.393f * r + 0.769f * g + 0.189f * b)),
                Math.min(255, (int) (0.349f * r + 0.686f * g + 0.168f * b)),
                (int) (0.272f * r + 0.534f * g + 0.131f * b)), centre(picture)));

        picture = next(R.drawable.ic_dojo_filterfont);
        int gray = Math.round(0.299f * r + 0.587f * g + 0.114f * b);
        assertTrue(near(Color.rgb(gray, gray, gray), centre(picture)));
        assertTrue(near(Color.rgb(gray, gray, gray), corner(picture)));

        // Amaro: level curves, then a vignette.
        picture = next(R.drawable.ic_brew_filterfont);
        assertFalse(near(FRONT_SCENE, centre(picture)));
        assertTrue(light(corner(picture)) < light(centre(picture)));
        int brewCorner = corner(picture);

        // LomoFi: contrast and saturation, then a darker vignette.
        picture = next(R.drawable.ic_ions_filterfont);
        assertTrue(Color.blue(centre(picture)) < b);
        assertTrue(light(corner(picture)) < light(brewCorner));

        // FIJI, FOXY and MOJO have no filter: solarize comes next.
        picture = next(R.drawable.ic_jams_filterfont);
        assertTrue(near(Color.rgb(solarize(r), solarize(g), solarize(b)), centre(picture)));

        picture = next(R.drawable.ic_filter_icon);
        assertTrue(near(FRONT_SCENE, centre(picture)));
        assertTrue(near(FRONT_SCENE, corner(picture)));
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

    /** Taps the filter button; checks the button names the filter; returns the picture shown. */
    private Bitmap next(int nameResId) {
        scene.device.click("displayImage_filters_button");
        ImageButton button = (ImageButton) scene.device.find("displayImage_filters_button");
        assertEquals(scene.device.app.getResources().getResourceEntryName(nameResId),
                scene.device.app.getResources().getResourceEntryName(
                        shadowOf(button.getDrawable()).getCreatedFromResId()));
        return scene.editorPicture();
    }

    private static int centre(Bitmap picture) {
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    private static int corner(Bitmap picture) {
        return picture.getPixel(1, 1);
    }

    private static int light(int color) {
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }

    private static int solarize(int channel) {
        float v = channel / 255f;
        return Math.round((v > 0.5f ? v - 0.5f : 0.5f - v) * 2 * 255);
    }
}
