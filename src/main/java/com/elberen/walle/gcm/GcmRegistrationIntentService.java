package com.elberen.walle.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elberen.walle.R;
import com.elberen.walle.singletons.TrumpitRequestManager;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import rx.functions.Action1;

/**
 * Gets the device's push token, stores it as "gcmToken", and tells the server once the user is
 * validated.
 */
public class GcmRegistrationIntentService extends IntentService {

    private static final String TAG = GcmRegistrationIntentService.class.getSimpleName();
    private static final String SCOPE = "GCM";

    public GcmRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token;
        try {
            token = InstanceID.getInstance(this)
                    .getToken(getString(R.string.gcm_defaultSenderId), SCOPE);
        } catch (IOException e) {
            Log.e(TAG, "Push token not fetched", e);
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString("gcmToken", token).apply();

        if (prefs.getBoolean("validated", false)) {
            TrumpitRequestManager.getInstance(this).devicePost().subscribe(
                    new Action1<Void>() {
                        @Override
                        public void call(Void ignored) {
                            Log.d(TAG, "Push token sent");
                        }
                    },
                    new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.e(TAG, "Push token not sent", throwable);
                        }
                    });
        }
    }
}
