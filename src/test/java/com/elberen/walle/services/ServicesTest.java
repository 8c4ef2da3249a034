package com.elberen.walle.services;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.SmsManager;

import com.elberen.walle.receivers.InviteSentReceiver;
import com.elberen.walle.utils.SmsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.Device;
import standin.DeviceTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The invite SMS and the MediaStore clean-up, started while the app runs for a signed-up user.
 */
@RunWith(DeviceTestRunner.class)
public class ServicesTest {

    private static final String FRIEND = "+12015550177";

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = Device.boot();
        device.signedUp("+12015550123", "alice_1");
        device.launch();
    }

    @After
    public void tearDown() {
        device.server.stop();
    }

    @Test
    public void inviteSmsIsSentAndItsReportsAreTaken() throws Exception {
        SendInviteSmsService.startSmsInviteService(device.app, FRIEND);
        device.settle();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals(FRIEND, sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Check out TrumpIt", sms.getLastSentTextMessageParams().getText());

        // The invite screens send with reports; the phone then reports it sent and not delivered.
        SmsUtils.sendSms(device.app, FRIEND, "Check out TrumpIt");
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        for (String action : new String[]{InviteSentReceiver.ACTION_INVITE_SENT, InviteSentReceiver.ACTION_INVITE_DELIVERED}) {
            List<ResolveInfo> receivers = device.app.getPackageManager().queryBroadcastReceivers(new Intent(action), 0);
            assertEquals(InviteSentReceiver.class.getName(), receivers.get(0).activityInfo.name);
        }
        sent.getSentIntent().send(device.app, Activity.RESULT_OK, null);
        sent.getDeliveryIntent().send(device.app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        device.settle();
    }

    @Test
    public void deleteMediaStoreImageRemovesTheRowAndTheFile() throws Exception {
        File file = new File(device.app.getExternalFilesDir(null), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "shot.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri image = device.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        DeleteMediaStoreImage.startDeleteMediaStoreImageService(device.app, image.toString(), file.getPath());
        device.settle();
        try (Cursor c = device.app.getContentResolver().query(image, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertFalse(file.exists());
    }
}
