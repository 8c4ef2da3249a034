package com.elberen.walle.thread;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.elberen.walle.thread.ThreadScene.BOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import standin.DeviceTestRunner;

/** Job 8: the thread's photo pager. */
@RunWith(DeviceTestRunner.class)
public class PhotoPagerTest {

    private ThreadScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void pagesOnePictureAtATimeAndTheMessagesFollow() throws Exception {
        scene = new ThreadScene().conversation();
        scene.said(BOB, "red", Color.RED, 10);
        scene.said(BOB, "green", Color.GREEN, 9);
        scene.said(BOB, "about green", 0, 8);
        scene.said(BOB, "blue", Color.BLUE, 7);
        for (int i = 1; i <= 5; i++) {
            scene.said(BOB, "about blue " + i, 0, 7 - i);
        }
        // Settings: the pictures and the messages keep in step.
        PreferenceManager.getDefaultSharedPreferences(scene.device.app).edit()
                .putBoolean("autoScrollEnabled", true).commit();
        scene.openThread();
        assertEquals(Color.BLUE, scene.pagerColor());
        assertTrue(onScreen(8));
        assertFalse(onScreen(2));

        // Down to the older picture: the list shows the last message about it.
        scene.device.swipeVertically("backgroundRecyclerView", 0.4f);
        assertEquals(Color.GREEN, scene.pagerColor());
        assertTrue(onScreen(2));
    }

    /** Whether the message at that position of the list is laid out within the list. */
    private boolean onScreen(int position) {
        RecyclerView list = scene.messageList();
        View row = scene.messageRow(position);
        return row != null && row.getBottom() > 0 && row.getTop() < list.getHeight();
    }
}
