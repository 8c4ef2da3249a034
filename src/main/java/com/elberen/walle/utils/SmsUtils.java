/*
 * Sends a text message through the default SmsManager, either with sent and delivered broadcasts
 * that carry the destination number or with no callbacks at all. Both paths log an
 * IllegalArgumentException to Crashlytics instead of letting it propagate.
 */
package com.elberen.walle.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.crashlytics.android.Crashlytics;

public class SmsUtils {
    public static final String EXTRA_NUMBER = "it.trump.EXTRA_NUMBER";

    public static final int REQUEST_SENT = 0;
    public static final int REQUEST_FAILED = 1;

    public static void sendSms(final Context c, String phoneNumber, String msgText) {
        // ---when the SMS has been sent---
        Intent inviteSentIntent = new Intent("it.trump.ACTION_INVITE_SENT");
        inviteSentIntent.putExtra(EXTRA_NUMBER, phoneNumber);
        // FLAG_CANCEL_CURRENT cancels an earlier pending broadcast with the same action and
        // request code, so if sends overlap, only the newest one's callback and number remain.
        PendingIntent sendPI = PendingIntent.getBroadcast(c, REQUEST_SENT,
                inviteSentIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // ---when the SMS has been delivered---
        Intent inviteDeliveredIntent = new Intent("it.trump.ACTION_INVITE_DELIVERED");
        inviteDeliveredIntent.putExtra(EXTRA_NUMBER, phoneNumber);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(c, REQUEST_FAILED,
                inviteDeliveredIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        try {
            SmsManager smsManager = SmsManager.getDefault();
            // SmsManager throws IllegalArgumentException for an empty number or message, and that
            // is the only exception caught here.
            smsManager.sendTextMessage(phoneNumber, null, msgText, sendPI, deliveredPI);
        } catch (IllegalArgumentException e) {
            Crashlytics.logException(e);
        }

    }

    public static void sendSMSWithoutCallbacks(final Context c, String phoneNumber, String msgText) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(phoneNumber, null, msgText, null, null);
        } catch (IllegalArgumentException e) {
            Crashlytics.logException(e);
        }

    }
}
