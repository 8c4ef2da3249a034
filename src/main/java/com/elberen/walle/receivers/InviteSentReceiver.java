/*
 * Receives status broadcasts for invite SMS and, for a delivered broadcast, turns the sender-set
 * result code into a readable failure text. Sent broadcasts only reach the log line.
 */
package com.elberen.walle.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

/**
 * Broadcast Reciever to detect status of sent messages
 *
 */
public class InviteSentReceiver extends BroadcastReceiver {

    public static final String ACTION_INVITE_SENT = "it.trump.ACTION_INVITE_SENT";
    public static final String ACTION_INVITE_DELIVERED = "it.trump.ACTION_INVITE_DELIVERED";

    private static final String TAG = InviteSentReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "InviteSentReceiver");

        // Falls back to an empty string when the intent has no extras or no number extra.
        String messageUri = intent.getExtras()	!= null ? intent.getExtras().getString("it.trump.EXTRA_NUMBER", "") : "";

        if (ACTION_INVITE_DELIVERED.equals(intent.getAction())) {
            String resultMessage = "Failed: ";
            // getResultCode is the code the status broadcast was sent with; RESULT_OK keeps just
            // the "Failed: " prefix, and codes not listed leave it unchanged too.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    // The "errorCode" extra defaults to "Failed" when the bundle lacks it.
                    resultMessage += "Generic Failure: " + intent.getExtras().getString("errorCode", "Failed");
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    resultMessage += "No Service";
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    resultMessage += "Null PDU";
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    resultMessage += "Radio Off";
                    break;
            }
        }
    }

}
