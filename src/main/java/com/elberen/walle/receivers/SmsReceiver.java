/*
 * Watches incoming SMS until the "validated" preference is true. For each message whose display
 * body contains a fixed marker string, it takes the first run of digits and posts it as a sticky
 * ValidationCodeEvent on the default EventBus, so subscribers that register later still receive
 * the latest code. Any exception while reading the messages goes to Crashlytics instead of out of
 * onReceive.
 */
package com.elberen.walle.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.elberen.walle.events.validation.ValidationCodeEvent;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SMS receiver to get incoming messages and
 * extract validation code.
 *
 */
public class SmsReceiver extends BroadcastReceiver {

    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private static final String KEY_PDU = "pdus";

    private static final String TAG = SmsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Defaults to false, so the receiver acts until the flag is true.
        boolean validated = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("validated", false);
        if (action == null || !action.equals(SMS_RECEIVED) || validated) {
            return;
        }

        try {
            // If the helper returns null, the loop throws and the catch below reports it.
            SmsMessage[] messages = getSmsMessagesFromIntent(intent);

            for (SmsMessage msg: messages) {
                String body = msg.getDisplayMessageBody();
                if (body.contains("TrumpIt")) {
                    // validationCode is null when the body has no digits, and the event is still
                    // posted with it.
                    String validationCode = getValidationCodeFromSms(msg);
                    // Broadcast
                    EventBus.getDefault().postSticky(new ValidationCodeEvent(validationCode));
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public  SmsMessage[] getSmsMessagesFromIntent(Intent intent) {
        SmsMessage[] msgs = null;
        // From KitKat the platform helper assembles messages from the intent; older versions
        // decode each raw PDU in the "pdus" extra by hand, and if one PDU fails, that entry and
        // any after it stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    Object[] pdus = (Object[]) bundle.get(KEY_PDU);
                    msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Error decoding SMS: ", e);
                }
            }
        }
        return msgs;
    }

    public String getValidationCodeFromSms(SmsMessage msg) {
        // find() returns the first maximal run of digits in the message body, so "code 4821 sent"
        // gives "4821".
        String pattern = "(\\d+)";
        Pattern p = Pattern.compile(pattern);
        String validationCode = null;

        Matcher m = p.matcher(msg.getMessageBody());
        if(m.find()) {
            validationCode = m.group();
            Log.d(TAG, "Validation Code found");
        }
        return validationCode;
    }
}
