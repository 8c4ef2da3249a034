package com.elberen.walle.camera;

import android.net.Uri;
import android.view.View;

import com.elberen.walle.utils.MediaUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.DeviceTestRunner;
import standin.server.Store;

import static com.elberen.walle.camera.CameraScene.GREEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 7: holding the shutter records a video, which opens in the video editor and plays; a
 * recording too short to hold a frame is dropped, and one held too long ends by itself. From a
 * thread, the video is sent into it once however fast send is tapped.
 */
@RunWith(DeviceTestRunner.class)
public class VideoTest {

    private CameraScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void heldShutterRecordsAVideoOfAFrameUpToTenSecondsThatPlays() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        scene = new CameraScene().onCameraPage();

        // The press turns long, and the recording starts, 515 ms after the finger went down (the
        // tap, then the long-press timeout); let go 15 ms later, before its first frame (30 fps).
        scene.device.hold("camera_shutter_button", 530);
        String screen = scene.device.screen();
        assertFalse(screen.contains("videoView") || screen.contains("editor_whiteboard"));
        assertEquals(0, videos().length);

        scene.device.hold("camera_shutter_button", 12000);
        assertNotNull(scene.device.find("videoView"));
        File[] videos = videos();
        assertEquals(1, videos.length);
        assertEquals(1, players.size());
        ShadowMediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(Uri.fromFile(videos[0]).toString()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(MediaUtils.MAX_VIDEO_DURATION, player.getMediaInfo().duration);
        assertTrue(videos[0].length() > 0);
    }

    @Test
    public void sendPostsTheVideoOncePerThreeSeconds() throws Exception {
        scene = new CameraScene().inThreadWithBobsPicture(GREEN);
        scene.device.click("cameraBtn");
        scene.device.hold("camera_shutter_button", 3000);

        View send = scene.device.find("sendVideo");
        send.performClick();
        send.performClick();
        scene.device.settle();

        List<Store.Message> sent = scene.awaitSentToBob(1);
        assertEquals(1, sent.size());
        assertEquals("video", sent.get(0).attachmentType);
        assertTrue(scene.store.file(sent.get(0).attachmentUrl.substring(
                sent.get(0).attachmentUrl.lastIndexOf('/') + 1)).data.length > 0);
        assertFalse(scene.showsOnTop("sendVideo") || scene.showsOnTop("camera_shutter_button"));
    }

    private File[] videos() {
        File[] files = MediaUtils.getWallePhotoAlbum(scene.device.app).listFiles((dir, name) -> name.startsWith("VID_"));
        return files == null ? new File[0] : files;
    }
}
