package com.elberen.walle.camera;

import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.elberen.walle.utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 7: holding the shutter records a video, which opens in the video editor and plays; a
 * recording too short to hold a frame is dropped, and one held too long ends by itself.
 */
@RunWith(RobolectricTestRunner.class)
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

    private File[] videos() {
        File[] files = MediaUtils.getWallePhotoAlbum(scene.device.app).listFiles((dir, name) -> name.startsWith("VID_"));
        return files == null ? new File[0] : files;
    }
}
