package com.elberen.walle.image_editor.stickers;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elberen.walle.MainActivity;
import com.elberen.walle.R;
import com.elberen.walle.data.provider.tables.DbCategories;
import com.elberen.walle.data.provider.tables.DbStickers;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Device;
import standin.DeviceTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stickers from the app's start: the daily sync from the server, the editor's sticker and emoji
 * bars, placing stickers on a face, and moving, turning, scaling and deleting them.
 */
@RunWith(DeviceTestRunner.class)
public class StickersTest {

    /** Where the face test picture has its eyes (it is as big as the screen, 320 x 470). */
    private static final float EYE_Y = 188;
    private static final float LEFT_EYE_X = 128;
    private static final float RIGHT_EYE_X = 192;

    private Device device;

    @Before
    public void start() throws Exception {
        device = Device.boot();
        device.signedUp("+12015550123", "alice_1");
        // A day after the app was installed the sticker alarm syncs the stickers; then the user
        // opens the app.
        device.passTime(Duration.ofDays(1));
        waitFor(() -> downloaded() == 8);
        device.launch();
    }

    @After
    public void stop() {
        device.shutDown();
    }

    /** Job 1: the daily sync stored the stickers and their images, and announced today's one. */
    @Test
    public void theDailySyncStoresStickersAndTheirImagesAndAnnouncesTodaysOne() throws Exception {
        assertEquals(4, count(DbCategories.CONTENT_URI, null));
        try (Cursor c = query(DbStickers.CONTENT_URI, null)) {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex("_id"));
                String url = c.getString(c.getColumnIndex(DbStickers.Columns.URL.getName()));
                String localUri = c.getString(c.getColumnIndex(DbStickers.Columns.LOCAL_URI.getName()));
                File file = new File(Uri.parse(localUri).getPath());
                assertEquals(new File(device.app.getFilesDir(), "stickers/" + id), file);
                assertArrayEquals(device.server.store.file(url.substring(url.indexOf("/files/") + 7)).data,
                        Files.readAllBytes(file.toPath()));
            }
        }
        assertEquals(device.app.getString(R.string.notification_new_stickers_title),
                shadowOf(notifications()).getNotification(4).extras.getCharSequence("android.title").toString());

        device.tapNotification(4);
        assertTrue(device.current().getIntent().getBooleanExtra(MainActivity.EXTRA_FROM_STICKER_NOTIFICATION, false));
    }

    /**
     * The sync keeps a sticker the server no longer lists but marks it inactive, and announces
     * nothing when no sticker starts today; the bars show only active stickers that have started
     * and not ended.
     */
    @Test
    public void droppedEndedAndFutureStickersStayOffTheBars() throws Exception {
        notifications().cancelAll();
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        synchronized (device.server.store) {
            List<JsonObject> stickers = device.server.store.stickers;
            stickers.removeIf(s -> s.get("id").getAsLong() == 102 || s.get("id").getAsLong() == 301);
            stickers.add(copy(stickers.get(0), 103, "2016-01-01", today));
            stickers.add(copy(stickers.get(1), 203, LocalDate.now(ZoneOffset.UTC).plusDays(2).toString(), null));
        }
        device.passTime(Duration.ofDays(1));
        waitFor(() -> downloaded() == 10);

        assertEquals(2, count(DbStickers.CONTENT_URI, DbStickers.Columns.IS_ACTIVE.getName() + " = 0"));
        assertNull(shadowOf(notifications()).getNotification(4));
        openInEditor(face(320, 470));
        device.click("displayImage_trumpit_button");
        assertEquals(Arrays.asList(101L, 201L, 202L), stickerIds("editor_sticker_recyclerview"));
    }

    /**
     * Job 2: the sticker bar shows the wearable, general and seasonal stickers in their
     * categories' order, the emoji bar the emojis; a tapped sticker whose first tag names a
     * landmark goes there, sized to the face, and an emoji goes to the middle.
     */
    @Test
    public void tappedStickersGoOnTheFaceOrTheMiddle() throws Exception {
        openInEditor(face(320, 470));

        device.click("displayImage_trumpit_button");
        assertEquals(Arrays.asList(101L, 102L, 201L, 202L, 301L), stickerIds("editor_sticker_recyclerview"));
        assertEquals(3, ((RecyclerView) device.find("editor_sticker_recyclerview")).getAdapter().getItemCount());
        device.click("sticker_imagebutton_top");
        View glasses = stickers().get(0);
        float eyes = RIGHT_EYE_X - LEFT_EYE_X;
        assertPlaced(glasses, (LEFT_EYE_X + RIGHT_EYE_X) / 2, EYE_Y, eyes * 2.2f);

        device.click("displayImage_sticker_button");
        assertEquals(Arrays.asList(401L, 402L, 403L), stickerIds("editor_emoji_recyclerview"));
        device.click("sticker_imagebutton_top");
        View smile = stickers().get(1);
        assertPlaced(smile, 160, 235, px(R.dimen.sticker_default_width));
    }

    /**
     * With no face in the picture a face sticker goes to the middle at the default width, and
     * pinching keeps it between 0.3 and 3 times its size (on a tablet, where two fingers can
     * spread far enough to reach 3).
     */
    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void withNoFaceAStickerGoesToTheMiddleAndPinchingKeepsItWithinAThirdAndThreeTimes() throws Exception {
        Bitmap noFace = Bitmap.createBitmap(800, 1280, Bitmap.Config.ARGB_8888);
        noFace.eraseColor(Color.rgb(241, 194, 125));
        openInEditor(noFace);
        device.click("displayImage_trumpit_button");
        device.click("sticker_imagebutton_top");
        dismissCoachMark();
        View glasses = stickers().get(0);
        assertPlaced(glasses, 400, 640, px(R.dimen.sticker_default_width));

        device.touch(new float[]{400, 640, 10, 640}, new float[]{450, 640, 790, 640});
        assertTrue(glasses.getScaleX() > 2.5 && glasses.getScaleX() <= 3);
        for (int i = 0; i < 4; i++) {
            device.touch(new float[]{390, 640, 395, 640}, new float[]{790, 640, 405, 640});
        }
        assertEquals(0.3, glasses.getScaleX(), 0.02);
    }

    /**
     * Job 3: one finger drags a sticker, two turn it and pinch it bigger, and a tap brings it in
     * front of the others.
     */
    @Test
    public void stickersMoveTurnScaleAndComeToTheFront() throws Exception {
        openInEditor(face(320, 470));
        addStickers();
        View glasses = stickers().get(0);
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) glasses.getLayoutParams();
        int left = at.leftMargin;
        int top = at.topMargin;

        // A point of the glasses that the emoji doesn't cover, dragged 70 px up.
        device.touch(new float[]{100, 170, 100, 100});
        assertEquals(left, at.leftMargin);
        assertEquals(top - 70, at.topMargin);

        // Two fingers on the glasses, the second turning 30 degrees about the first.
        float cy = EYE_Y - 70;
        device.touch(new float[]{110, cy, 110, cy}, new float[]{210, cy, 110 + 100 * cos(30), cy + 100 * sin(30)});
        assertEquals(30, glasses.getRotation(), 1.5);

        float scale = glasses.getScaleX();
        device.touch(new float[]{130, cy, 20, cy}, new float[]{250, cy, 310, cy});
        assertTrue(glasses.getScaleX() > scale * 1.2);

        device.touch(new float[]{160, cy, 160, cy});
        assertEquals(glasses, stickers().get(1));
    }

    /**
     * Job 5: stickers toggled on in the camera's strip are on the photo when the editor opens;
     * one toggled on and off again is not.
     */
    @Test
    public void stickersPickedInTheCameraStripArriveOnThePhoto() throws Exception {
        RecyclerView strip = (RecyclerView) device.find("camera_sticker_strip");
        strip.getChildAt(0).performClick();
        strip.getChildAt(2).performClick();
        strip.getChildAt(3).performClick();
        strip.getChildAt(3).performClick();
        device.settle();
        assertTrue(strip.getChildAt(0).getBackground() != null && strip.getChildAt(3).getBackground() == null);

        device.click("camera_shutter_button");
        waitFor(() -> stickers().size() == 2);
        float width = px(R.dimen.sticker_default_width);
        assertPlaced(stickers().get(0), 160, 235, width);
        assertPlaced(stickers().get(1), 160, 235, width);
        assertEquals(width * 48 / 120 + width, stickers().get(0).getLayoutParams().height
                + stickers().get(1).getLayoutParams().height, 2);
    }

    /** Job 4: a sticker dragged onto the trash goes, and so does one tapped twice. */
    @Test
    public void theTrashAndADoubleTapDeleteStickers() throws Exception {
        openInEditor(face(320, 470));
        addStickers();
        View glasses = stickers().get(0);

        int[] trash = new int[2];
        View trashButton = device.find("displayImage_next_button").getRootView()
                .findViewById(R.id.displayImage_trash_button);
        trashButton.getLocationInWindow(trash);
        float[] toTrash = {160, 260, trash[0] + trashButton.getWidth() / 2f, trash[1] + trashButton.getHeight() / 2f};
        device.touch(toTrash);
        assertEquals(Arrays.asList(glasses), stickers());

        device.doubleTap(100, 170);
        assertEquals(0, stickers().size());
    }

    // HELPERS

    /** The picture goes into the gallery and is picked there from the camera page. */
    private void openInEditor(Bitmap picture) {
        device.addPhoto("DCIM", picture);
        device.click("camera_gallery_button");
        device.clickItem("list", "0");
        waitFor(() -> device.screen().contains("#editor_whiteboard")
                && !device.screen().contains("#displayImage_progressBar"));
    }

    /** The glasses from the sticker bar, then the smile from the emoji bar, with the hint gone. */
    private void addStickers() {
        device.click("displayImage_trumpit_button");
        device.click("sticker_imagebutton_top");
        device.click("displayImage_sticker_button");
        device.click("sticker_imagebutton_top");
        dismissCoachMark();
    }

    /** The camera page's hint is still up over the editor; a tap on it puts it away. */
    private void dismissCoachMark() {
        if (device.screen().contains("#coachmark_title")) {
            device.touch(new float[]{160, 440, 160, 440});
        }
    }

    private List<View> stickers() {
        ViewGroup container = (ViewGroup) device.find("imageEditor_stickerContainerFrameLayout");
        List<View> views = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            views.add(container.getChildAt(i));
        }
        return views;
    }

    /** The sticker ids a bar shows, in order. */
    private List<Long> stickerIds(String bar) {
        Cursor c = ((StickerRecyclerAdapter) ((RecyclerView) device.find(bar)).getAdapter()).getCursor();
        List<Long> ids = new ArrayList<>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            ids.add(c.getLong(c.getColumnIndex("_id")));
        }
        return ids;
    }

    /** The sticker's middle is at (x, y) and it is that wide, give or take 3 px. */
    private static void assertPlaced(View sticker, float x, float y, float width) {
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) sticker.getLayoutParams();
        assertEquals(width, at.width, 3);
        assertEquals(x, at.leftMargin + at.width / 2f, 3);
        assertEquals(y, at.topMargin + at.height / 2f, 3);
    }

    /**
     * A face as the host's face finder sees one: a light oval with two round dark eyes, on a
     * blue background.
     */
    private static Bitmap face(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(90, 120, 160));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(241, 194, 125));
        canvas.drawOval(new RectF(64, 94, 256, 329), paint);
        paint.setColor(Color.rgb(20, 20, 20));
        canvas.drawCircle(LEFT_EYE_X, EYE_Y, 8, paint);
        canvas.drawCircle(RIGHT_EYE_X, EYE_Y, 8, paint);
        return picture;
    }

    /** Another sticker like that one, with an image of its own on the server. */
    private JsonObject copy(JsonObject sticker, long id, String startDate, String endDate) {
        JsonObject copy = new JsonParser().parse(sticker.toString()).getAsJsonObject();
        String url = sticker.get("url").getAsString();
        byte[] image = device.server.store.file(url.substring(url.indexOf("/files/") + 7)).data;
        copy.addProperty("id", id);
        copy.addProperty("url", device.server.store.putFile("stickers/" + id + ".png", image, "image/png"));
        copy.addProperty("start_date", startDate);
        copy.addProperty("end_date", endDate);
        return copy;
    }

    /** The stored stickers whose image is in the app's files. */
    private int downloaded() {
        return count(DbStickers.CONTENT_URI, DbStickers.Columns.LOCAL_URI.getName() + " IS NOT NULL");
    }

    private int count(Uri uri, String selection) {
        try (Cursor c = query(uri, selection)) {
            return c.getCount();
        }
    }

    private Cursor query(Uri uri, String selection) {
        return device.app.getContentResolver().query(uri, null, selection, null, null);
    }

    private NotificationManager notifications() {
        return (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private float px(int dimen) {
        return device.app.getResources().getDimensionPixelSize(dimen);
    }

    private static float cos(double degrees) {
        return (float) Math.cos(Math.toRadians(degrees));
    }

    private static float sin(double degrees) {
        return (float) Math.sin(Math.toRadians(degrees));
    }

    /** Background work (downloads, decoding) ends on its own time: settles until it is done. */
    private void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            device.settle();
        }
        assertTrue(done.getAsBoolean());
    }
}
