/*
 * Runs one-time migration steps when a broadcast's data names this app's package. It compares the
 * version code stored under "currentVersion" with the installed one. When the installed code is
 * higher, it stores the new code and, if Google Play services are available, starts GCM
 * registration. It then sets preference flags or counts for validated users on chosen versions.
 * The later checks use the old stored value read at the start, even after saveCurrentVersionCode
 * has overwritten it.
 */
package com.elberen.walle.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.elberen.walle.WalleApplication;
import com.elberen.walle.gcm.GcmRegistrationIntentService;
import com.elberen.walle.utils.PreferenceUtils;

import hugo.weaving.DebugLog;

public class UpgradeReceiver extends BroadcastReceiver {

    private static final String TAG = UpgradeReceiver.class.getSimpleName();

    @Override
    @DebugLog
    public void onReceive(Context ctx, Intent intent) {
        // The data string must contain this app's package name, so broadcasts about other packages
        // do nothing.
        if (intent.getDataString() != null && intent.getDataString()
                .contains(ctx.getApplicationContext().getPackageName())) {

            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(ctx);

            // Reads 0 when no version has been stored yet, and several checks below treat that as
            // an upgrade from the oldest version.
            long currentVersionCode = sharedPreferences.getLong("currentVersion", 0);
            long newVersionCode = getCurrentVersionCode(ctx);

            // getCurrentVersionCode returns -1 when the package lookup fails, so the
            // newVersionCode > 0 check skips saving and the GCM refresh in that case.
            if (newVersionCode > 0 && newVersionCode > currentVersionCode) {
                // Code for specific version goes here
                saveCurrentVersionCode(ctx);
                refreshGcmToken(ctx);
            }

            // validated users upgrading to 300 or 304 have the intro tour
            // marked as complete so it is not shown again
            if (currentVersionCode == 0 &&
                    (newVersionCode == 300 || newVersionCode == 304)
                    && sharedPreferences.getBoolean("validated", false)) {
                sharedPreferences.edit()
                        .putBoolean("passedIntroTour", true)
                        .apply();

                PreferenceUtils.isFirstTime(ctx, "shownInviteScreen");
            }

            // validated users upgrading from 525 or older to 572 skip these tours
            if (currentVersionCode <= 525 && newVersionCode == 572
                    && sharedPreferences.getBoolean("validated", false)) {
                // Example: stored code 500, installed 572, validated is true, so all three tour
                // flags are set to true in one apply.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("keyLpnIntroTour", true);
                editor.putBoolean("scrollUpForPreviousImage", true);
                editor.putBoolean("swipeLeftForContacts", true);

                editor.apply();
            }

            // Only an install of exactly version 510 by a validated user triggers a contact
            // refresh through the application object.
            if (newVersionCode == 510 && isValidated(ctx)) {
                WalleApplication walleApplication = ((WalleApplication)ctx.getApplicationContext());
                if (walleApplication != null) {
                    walleApplication.refreshContacts();
                }
            }

            // Example: stored code 0 or anything up to 755 with validated true increments the
            // "numberOfPhotosTaken" count once for this broadcast.
            if (currentVersionCode <= 755 && isValidated(ctx)) {
                PreferenceUtils.incrementCount(ctx, "numberOfPhotosTaken");
            }
        }
    }

    /**
     * Writes the installed version code, which can be -1 if the package lookup fails.
     */
    public static void saveCurrentVersionCode(Context ctx) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(ctx);

        sharedPreferences.edit()
                .putLong("currentVersion", getCurrentVersionCode(ctx)).apply();
    }

    /**
     * Registration runs in GcmRegistrationIntentService. Without Play services nothing is started
     * and the token is not refreshed.
     */
    private void refreshGcmToken(Context context) {
        // Get token
        if (checkPlayServices(context)) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(context, GcmRegistrationIntentService.class);
            context.startService(intent);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK available.
     */
    private boolean checkPlayServices(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        // Any result other than SUCCESS, including missing, outdated or disabled Play services,
        // counts as unavailable.
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if(result != ConnectionResult.SUCCESS) {
            return false;
        }

        return true;
    }

    private boolean isValidated(Context context) {
        // check if validated
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("validated",false);
    }

    /**
     * Returns this package's versionCode widened to long, or -1 when PackageManager cannot find
     * the package.
     */
    public static long getCurrentVersionCode(Context ctx) {

        int apkVersion = -1;
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getApplicationContext().getPackageName(), 0);

            apkVersion = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return apkVersion;
    }
}
