package com.elberen.walle.thread;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elberen.walle.thread.ThreadScene.BOB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: the thread's photo pager. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPagerTest {

    private ThreadScene scene;

    @After
    public void tearDown() {
        scene.device.server.stop();
    }

    @Test
    public void pagesOnePictureAtATimeAndTheMessagesFollow() throws Exception {
        scene = new ThreadScene().conversation();
        scene.said(BOB, "red", Color.RED, 9);
        for (int i = 1; i <= 4; i++) {
            scene.said(BOB, "about red " + i, 0, 9 - i);
        }
        scene.said(BOB, "green", Color.GREEN, 4);
        scene.said(BOB, "about green", 0, 3);
        scene.said(BOB, "blue", Color.BLUE, 2);
        scene.said(BOB, "about blue", 0, 1);
        // Settings: the pictures and the messages keep in step.
        PreferenceManager.getDefaultSharedPreferences(scene.device.app).edit()
                .putBoolean("autoScrollEnabled", true).commit();
        scene.openThread();
        assertEquals(Color.BLUE, scene.pagerColor());
        assertFalse(onScreen(6));

        scene.device.swipeVertically("backgroundRecyclerView", 0.4f);
        assertEquals(Color.GREEN, scene.pagerColor());
        assertTrue(onScreen(6));
    }

    /** Whether the message at that position of the list is laid out within the list. */
    private boolean onScreen(int position) {
        RecyclerView list = scene.messageList();
        View row = scene.messageRow(position);
        return row != null && row.getBottom() > 0 && row.getTop() < list.getHeight();
    }
}
