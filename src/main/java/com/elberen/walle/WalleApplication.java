package com.elberen.walle;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.elberen.walle.analytics.LocalyticsUtils;
import com.elberen.walle.data.requestmanager.WalleRequestFactory;
import com.elberen.walle.data.requestmanager.WalleRequestManager;
import com.elberen.walle.gcm.GcmRegistrationIntentService;
import com.elberen.walle.picasso.VideoRequestHandler;
import com.elberen.walle.receivers.GalleryAlarmReceiver;
import com.elberen.walle.receivers.StickerAlarmReceiver;
import com.elberen.walle.utils.AddressBookUtils;
import com.squareup.picasso.Picasso;

public class WalleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        LocalyticsUtils.setFirstInstallDate(this);

        // "video_" URLs are video thumbnails, which only VideoRequestHandler can load.
        Picasso.setSingletonInstance(new Picasso.Builder(this)
                .addRequestHandler(new VideoRequestHandler(this))
                .build());

        if (!GalleryAlarmReceiver.isAlarmSet(this)) {
            GalleryAlarmReceiver.setAlarm(this);
        }
        if (!StickerAlarmReceiver.isAlarmSet(this)) {
            StickerAlarmReceiver.setAlarm(this);
        }

        // The confirm-code request sends the push token, so it must exist before sign-up ends.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("gcmToken", null) == null) {
            startService(new Intent(this, GcmRegistrationIntentService.class));
        }
    }

    /**
     * Uploads the address book and reads back the friends, each only when it is due. Callers run
     * it off the main thread.
     */
    public void refreshContacts() {
        WalleRequestManager requestManager = WalleRequestManager.from(this);
        if (AddressBookUtils.needsToUploadContacts(this)) {
            requestManager.execute(WalleRequestFactory.userContactCreate(), null);
        }
        if (AddressBookUtils.needsToFetchContacts(this)) {
            requestManager.execute(WalleRequestFactory.userContactRead(), null);
        }
    }
}
