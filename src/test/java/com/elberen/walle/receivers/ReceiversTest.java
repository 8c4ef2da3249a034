package com.elberen.walle.receivers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.elberen.walle.events.validation.ValidationCodeEvent;
import com.elberen.walle.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import de.greenrobot.event.EventBus;

import standin.Device;
import standin.DeviceTestRunner;
import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app upgrade and the sign-up code SMS, from the app's start.
 */
@RunWith(DeviceTestRunner.class)
public class ReceiversTest {

    private static final String ME = "+12015550123";

    private Device device;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        device = Device.boot();
        prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
    }

    @After
    public void tearDown() {
        device.server.stop();
    }

    @Test
    public void upgradeSavesTheVersionRefreshesThePushTokenAndMigrates() {
        Store.User me = device.signedUp(ME, "alice_1");
        device.launch();
        assertEquals(1, prefs.getLong("currentVersion", 0));
        me.gcmToken = null;

        device.upgrade(572);
        assertEquals(572, prefs.getLong("currentVersion", 0));
        assertEquals(prefs.getString("gcmToken", null), me.gcmToken);
        assertTrue(prefs.getBoolean("keyLpnIntroTour", false));
        assertTrue(prefs.getBoolean("swipeLeftForContacts", false));
        assertEquals(1, PreferenceUtils.getCount(device.app, "numberOfPhotosTaken"));
    }

    @Test
    public void upgradeIgnoresOtherPackagesAndAnUnchangedVersion() {
        Store.User me = device.signedUp(ME, "alice_1");
        device.launch();
        me.gcmToken = null;
        device.broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", "org.other.app", null)));
        device.upgrade(1);
        assertNull(me.gcmToken);
        assertEquals(1, prefs.getLong("currentVersion", 0));
        assertFalse(prefs.getBoolean("keyLpnIntroTour", false));
    }

    @Test
    public void upgradeFromBeforeVersionsWereSavedTo300PassesTheIntroTour() {
        device.signedUp(ME, "alice_1");
        device.launch();
        prefs.edit().remove("currentVersion").remove("passedIntroTour").commit();

        device.upgrade(300);
        assertTrue(prefs.getBoolean("passedIntroTour", false));
        assertFalse(PreferenceUtils.isFirstTime(device.app, "shownInviteScreen"));
    }

    @Test
    public void smsWithoutTheMarkerOrAfterValidationIsIgnored() {
        requestCode();
        String code = device.server.store.userByPhone(ME).code;
        device.receiveSms("+15005550006", "Your code is " + code);
        assertFalse(prefs.getBoolean("validated", false));
        assertNull(EventBus.getDefault().getStickyEvent(ValidationCodeEvent.class));

        device.type("pinEntry", code);
        assertTrue(prefs.getBoolean("validated", false));
        device.receiveSms("+15005550006", "Your TrumpIt code is 0000");
        assertNull(EventBus.getDefault().getStickyEvent(ValidationCodeEvent.class));
        device.find("validatedLabel");
    }

    /** Starts the app for a new user and asks for the sign-up code. */
    private void requestCode() {
        device.launch();
        device.click("registerButton");
        device.clickItem("select_dialog_listview", "United States");
        device.type("phoneNumber", "2015550123");
        device.click("sendCodeBtn");
    }
}
