/*
 * Sends a one-line SMS invitation on a background worker. startSmsInviteService puts the
 * destination number in an intent, and onHandleIntent passes it to handleActionFoo, which sends
 * "Check out" followed by the app name through the default SmsManager.
 */
package com.elberen.walle.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

import com.elberen.walle.R;

public class SendInviteSmsService extends IntentService {
    private static final String TAG = SendInviteSmsService.class.getSimpleName();

    public static final String ACTION_SEND_INVITE = "com.elberen.walle.services.action.SEND_INVITE_SMS";

    public static final String EXTRA_PARAM1 = "com.elberen.walle.services.extra.SMS_NUMBER";

    public SendInviteSmsService() {
        super("SendInviteSmsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SEND_INVITE.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                handleActionFoo(param1);
            }
        }
    }

    private void handleActionFoo(String smsNumber) {
        Log.d(TAG, "Sending SMS invite: " + smsNumber);

        SmsManager sm = SmsManager.getDefault();
        // No sent or delivery intents are passed, so the service gets no report of whether the
        // message went out.
        sm.sendTextMessage(smsNumber, null, "Check out " + getString(R.string.app_name), null, null);
    }

    public static void startSmsInviteService(Context context, String smsNumber) {
        Intent intent = new Intent(context, SendInviteSmsService.class);
        intent.setAction(ACTION_SEND_INVITE);
        intent.putExtra(SendInviteSmsService.EXTRA_PARAM1, smsNumber);
        context.startService(intent);
    }
}
