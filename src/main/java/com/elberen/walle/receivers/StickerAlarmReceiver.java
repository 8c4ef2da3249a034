/*
 * Schedules and handles a daily sticker sync. On a boot-completed broadcast the receiver sets the
 * alarm again. Any other broadcast it receives, including the alarm's own, starts a sticker sync
 * on a new thread and only logs each sticker, any error and completion. isAlarmSet and setAlarm
 * build the same explicit intent with request code 0, so the lookup finds the PendingIntent that
 * setAlarm registered.
 */
package com.elberen.walle.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elberen.walle.singletons.TrumpitRequestManager;

import rx.schedulers.Schedulers;

public class StickerAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = StickerAlarmReceiver.class.getName();

    public static boolean isAlarmSet(Context ctx) {
        Intent intent = new Intent(ctx, StickerAlarmReceiver.class);
        // With FLAG_NO_CREATE, getBroadcast returns null instead of creating a PendingIntent when
        // no matching one exists, so a non-null result means this broadcast intent is already
        // registered.
        PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_NO_CREATE);
        final boolean alarmUp = sender != null;
        if (alarmUp)
            Log.v(TAG,"Alarm is already active");
        return alarmUp;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {

        final String intentAction = intent.getAction();

        // AlarmManager drops its alarms on reboot, so boot completion has to register the alarm
        // again.
        if (intentAction!=null && intentAction.equals("android.intent.action.BOOT_COMPLETED")) {
            Log.d(TAG,"boot time!");
            // Set the alarm here.
            setAlarm(ctx);
        } else {
            Log.d(TAG,"alarm fired");
            TrumpitRequestManager.getInstance(ctx)
                                 .syncStickers(true, true)
                                 .subscribeOn(Schedulers.newThread())
                                 .subscribe(sticker -> Log.d(TAG, sticker.toString()), throwable -> Log.e(TAG, throwable.getLocalizedMessage(), throwable), () -> Log.d(TAG, "Stickers downloaded"));
        }
    }

    public static void setAlarm(Context ctx) {
        Context appCtx = ctx.getApplicationContext();
        AlarmManager alarmMgr = (AlarmManager)appCtx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(appCtx, StickerAlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(appCtx, 0, intent, 0);

        // RTC does not wake the device. The first firing is about one day from now, then roughly
        // once a day at inexact times.
        alarmMgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, alarmIntent);

        Log.d(TAG,"New sticker alarm set");
    }
}
