package com.elberen.walle.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elberen.walle.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.elberen.walle.camera.CameraScene.FRONT_SCENE;
import static com.elberen.walle.camera.CameraScene.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: the filter button cycles through the filters the editor made of the picture, each
 * changing its pixels as its name says, and skips the slots that have no filter.
 */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

    private CameraScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void filterButtonCyclesTheFiltersAndSkipsTheUnusedSlots() throws Exception {
        scene = new CameraScene().onCameraPage();
        scene.device.click("camera_shutter_button");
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
