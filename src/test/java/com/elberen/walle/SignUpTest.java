package com.elberen.walle;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.DeviceTestRunner;
import standin.Device;
import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up from the launcher: welcome, number, code, username, then the main screen.
 */
@RunWith(DeviceTestRunner.class)
public class SignUpTest {

    private static final String PHONE = "+12015550123";

    private Device device;

    @Before
    public void boot() throws Exception {
        device = Device.boot();
        device.launch();
    }

    @After
    public void stop() {
        device.server.stop();
    }

    /** Welcome, then a US number: the code step shows the number, formatted. */
    private void enterNumber(String number) {
        device.click("registerButton");
        device.clickItem("select_dialog_listview", "United States");
        device.type("phoneNumber", number);
        device.click("sendCodeBtn");
    }

    private String code() {
        Store.User user = device.server.store.userByPhone(PHONE);
        String sms = device.server.store.smsLog.get(device.server.store.smsLog.size() - 1);
        assertTrue(sms.contains("TrumpIt") && sms.contains(user.code));
        return user.code;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(device.app);
    }

    @Test
    public void signsUpFromWelcomeToMainScreen() {
        assertTrue(device.find("registerButton").isShown());
        enterNumber("2015550123");
        assertEquals("+1 201-555-0123", text("phoneNumberVerifying"));

        device.type("pinEntry", code());
        assertTrue(prefs().getBoolean("validated", false));
        Store.User user = device.server.store.userByPhone(PHONE);
        assertEquals(user.authToken, prefs().getString("deviceAuthToken", null));
        assertEquals(user.id, prefs().getLong("userId", -1));

        device.click("goBtn");
        device.type("username", "alice_1");
        device.click("registerButton");
        assertEquals("alice_1", user.username);

        // The invite step comes next; skipping it twice (the second time past the reminder)
        // ends the tour on the main screen.
        device.click("skipCamera");
        device.click("button1");
        device.click("skipCamera");
        assertEquals(MainActivity.class, device.current().getClass());
        assertTrue(device.current().getIntent().getBooleanExtra("com.elberen.walle.IS_NEW_INSTALL", false));
    }

    @Test
    public void invalidNumberShowsTheDialogAndNotMyNumberReturnsToEntry() {
        enterNumber("12");
        assertTrue(device.screen().contains(device.app.getString(R.string.invalid_phone_number_title)));
        assertEquals(0, device.server.store.users.size());

        device.back();
        device.type("phoneNumber", "2015550123");
        device.click("sendCodeBtn");
        device.click("notMyNumberBtn");
        assertTrue(device.find("enterPhoneNumberContainer").isShown());
    }

    @Test
    public void aNumberThatFailsToSendWhileTheDeviceTurnsShowsTheError() {
        device.click("registerButton");
        device.clickItem("select_dialog_listview", "United States");
        device.type("phoneNumber", "2015550123");
        device.server.stop();
        device.find("sendCodeBtn").performClick();
        device.rotate();
        assertTrue(device.screen().contains(device.app.getString(R.string.network_error_title)));
    }

    @Test
    public void wrongCodeIsRefusedAndTheSmsFillsTheRightOne() {
        enterNumber("2015550123");
        String code = code();
        device.type("pinEntry", code.equals("0000") ? "1111" : "0000");
        assertEquals(View.VISIBLE, device.find("invalidCodeLabel").getVisibility());
        assertFalse(prefs().getBoolean("validated", false));

        device.receiveSms("+15550009999", "Your TrumpIt code is " + code);
        assertTrue(prefs().getBoolean("validated", false));
        assertTrue(device.find("goBtn").isShown());
    }

    @Test
    public void refusedUsernamesShowTheirError() {
        Store.User taken = device.server.store.createUser("+12015550199");
        taken.username = "bob_taken";
        enterNumber("2015550123");
        device.type("pinEntry", code());
        device.click("goBtn");

        device.type("username", "ab");
        device.click("registerButton");
        assertEquals(device.app.getString(R.string.err_username_short, "ab"), text("errorMessage"));

        device.type("username", "bob_taken");
        device.click("registerButton");
        assertEquals(device.app.getString(R.string.err_username_taken, "bob_taken"), text("errorMessage"));
        assertEquals(null, prefs().getString("userUsername", null));
    }

    @Test
    public void aSignedUpUserGoesStraightToTheMainScreen() throws Exception {
        device.server.stop();
        device = Device.boot();
        device.signedUp(PHONE, "alice_1");
        device.launch();
        assertEquals(MainActivity.class, device.current().getClass());
        assertFalse(device.current().getIntent().hasExtra("com.elberen.walle.IS_NEW_INSTALL"));
    }

    private String text(String id) {
        return ((TextView) device.find(id)).getText().toString();
    }
}
