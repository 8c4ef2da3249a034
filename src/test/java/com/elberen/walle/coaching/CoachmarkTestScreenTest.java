package com.elberen.walle.coaching;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Device;
import standin.DeviceTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The coach-mark test screen, started by explicit intent as the system starts it.
 */
@RunWith(DeviceTestRunner.class)
public class CoachmarkTestScreenTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = Device.boot();
        device.signedUp("+12015550123", "alice_1");
        device.startActivity(new Intent().setClassName(device.app, CoachmarkTestActivity.class.getName()));
    }

    @After
    public void tearDown() {
        device.server.stop();
    }

    private boolean markShown() {
        return device.screen().contains("#coachmark_title");
    }

    @Test
    public void showShowsTheSwipeDownMarkAndResetsMakeItShowAgain() {
        device.click("coachmark_test_frag_button2");
        assertEquals("Swipe down for older pictures",
                ((TextView) device.find("coachmark_title")).getText().toString());
        device.tap("coachmark_title");
        assertFalse(markShown());
        device.click("coachmark_test_frag_button2");
        assertFalse(markShown());

        device.click("coachmark_test_frag_button91");
        assertFalse(Coach.isRead(device.app, Coach.SWIPE_DOWN_FOR_OLDER_PICS));
        device.click("coachmark_test_frag_button2");
        assertTrue(markShown());

        device.click("coach_test_lpn_swipe_btn");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(device.app).getBoolean("LpnSwipeDemo", true));
    }
}
