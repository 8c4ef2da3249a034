package com.elberen.walle.camera;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;

import com.elberen.walle.MainActivity;
import com.elberen.walle.R;
import com.elberen.walle.receivers.GalleryAlarmReceiver;
import com.elberen.walle.receivers.NotificationReceiver;
import com.elberen.walle.receivers.StickerAlarmReceiver;
import com.elberen.walle.widgets.WhiteBoard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import me.iwf.photopicker.PhotoPickerActivity;
import standin.Device;
import standin.DeviceTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gallery from the app's start: picking a photo from the camera page, the older picker, and
 * the alarms that look for new photos and new stickers.
 */
@RunWith(DeviceTestRunner.class)
public class GalleryTest {

    private Device device;

    @Before
    public void start() throws Exception {
        device = Device.boot();
        device.signedUp("+12015550123", "alice_1");
        device.launch();
    }

    @After
    public void stop() {
        device.shutDown();
    }

    /** Job 6: the camera's gallery button, a tap on a photo, and the editor shows it screen-sized. */
    @Test
    public void aPhotoPickedFromTheCameraPageOpensInTheEditorScaledToTheScreen() {
        device.addPhoto("DCIM", picture(160, 235, Color.rgb(46, 125, 50)));
        device.click("camera_gallery_button");
        assertEquals(PhotoPickerActivity.class, device.current().getClass());

        device.clickItem("list", "0");
        waitFor(() -> device.screen().contains("#editor_whiteboard")
                && !device.screen().contains("#displayImage_progressBar"));
        Bitmap shown = ((WhiteBoard) device.find("editor_whiteboard")).getBitmap();
        assertEquals(320, shown.getWidth());
        assertEquals(470, shown.getHeight());
        int middle = shown.getPixel(160, 235);
        assertTrue(Color.green(middle) > 110 && Color.red(middle) < 60 && Color.blue(middle) < 65);
    }

    /** Job 6: the older picker answers a tapped photo's path, and the image screen opens. */
    @Test
    public void theOlderPickerAnswersTheTappedPhotoAndTheImageScreenOpens() {
        String path = device.addPhoto("DCIM", picture(160, 235, Color.BLUE));
        device.startActivity(new Intent(device.app, GalleryPickerActivity2.class));
        Activity picker = device.current();
        GridView grid = (GridView) device.find("gridview");
        assertEquals(1, grid.getCount());

        grid.getChildAt(0).performClick();
        device.settle();
        assertTrue(picker.isFinishing() || picker.isDestroyed());
        assertEquals(9385, shadowOf(picker).getResultCode());
        assertEquals("file://" + path, shadowOf(picker).getResultIntent().getDataString());

        device.startActivity(new Intent(device.app, DisplayImageActivity.class));
        assertEquals(DisplayImageActivity.class, device.current().getClass());
    }

    /** The grid's image loader, stopped before its thread has begun, ends without a crash. */
    @Test
    public void anImageLoaderStoppedBeforeItsThreadBeginsEnds() throws Exception {
        ImageLoader loader = new ImageLoader(null);
        loader.stopThread();
        loader.start();
        loader.join(5000);
        assertFalse(loader.isAlive());
    }

    /** Job 7: the app sets the photo and sticker alarms when it starts, and again after a boot. */
    @Test
    public void theAlarmsAreSetAtStartAndAgainAfterABoot() {
        Map<String, Long> alarms = alarms();
        assertEquals(AlarmManager.INTERVAL_HOUR, (long) alarms.get(GalleryAlarmReceiver.class.getName()));
        assertEquals(AlarmManager.INTERVAL_DAY, (long) alarms.get(StickerAlarmReceiver.class.getName()));

        device.reboot();
        assertEquals(alarms, alarms());
    }

    /**
     * Job 7: with 20 new photos the hourly check posts its notification, whose tap opens the
     * picker; the sticker alarm's sync is in StickersTest.
     */
    @Test
    public void twentyNewPhotosAreAnnouncedAndTheNotificationOpensThePicker() {
        for (int i = 0; i < 20; i++) {
            device.addPhoto("DCIM", picture(16, 16, Color.RED));
        }
        device.passTime(Duration.ofMinutes(10));
        waitFor(() -> shadowOf(notifications()).getNotification(NotificationReceiver.NOTIFICATION_ID_GALLERY) != null);
        assertEquals(device.app.getString(R.string.notification_new_photos_title),
                shadowOf(notifications()).getNotification(NotificationReceiver.NOTIFICATION_ID_GALLERY)
                        .extras.getCharSequence("android.title").toString());

        device.tapNotification(NotificationReceiver.NOTIFICATION_ID_GALLERY);
        waitFor(() -> device.current() instanceof PhotoPickerActivity);
        device.back();
        assertTrue(device.current() instanceof MainActivity);
        assertTrue(device.current().getIntent().getBooleanExtra(MainActivity.EXTRA_LAUNCH_GALLERY, false));
    }

    /** Photos in the app's own album don't count, and 19 aren't enough. */
    @Test
    public void nineteenPhotosOrOnesInTheAppsAlbumAreNotAnnounced() {
        for (int i = 0; i < 19; i++) {
            device.addPhoto("DCIM", picture(16, 16, Color.RED));
        }
        device.addPhoto("Trumpit", picture(16, 16, Color.RED));
        device.passTime(Duration.ofMinutes(10));
        device.settle();
        assertNull(shadowOf(notifications()).getNotification(NotificationReceiver.NOTIFICATION_ID_GALLERY));

        device.addPhoto("DCIM", picture(16, 16, Color.RED));
        device.passTime(Duration.ofHours(1));
        waitFor(() -> shadowOf(notifications()).getNotification(NotificationReceiver.NOTIFICATION_ID_GALLERY) != null);
    }

    /** The scheduled alarms: each receiver's class name and its interval. */
    private Map<String, Long> alarms() {
        Map<String, Long> alarms = new HashMap<>();
        AlarmManager manager = (AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm.interval);
        }
        return alarms;
    }

    private static Bitmap picture(int width, int height, int color) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        return picture;
    }

    private NotificationManager notifications() {
        return (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Background work ends on its own time: settles until it is done. */
    private void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            device.settle();
        }
        assertTrue(done.getAsBoolean());
    }
}
