/*
 * Registers an hourly repeating alarm that fires back into this receiver, and on each firing
 * queries for new photos and posts a notification that opens the main activity with the gallery
 * flag. A boot-completed broadcast sets the alarm; any other broadcast is treated as the alarm
 * firing. isAlarmSet and setAlarm build the same broadcast PendingIntent, an explicit intent for
 * this class with request code 0, so isAlarmSet can detect what setAlarm registered.
 */
package com.elberen.walle.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.elberen.walle.MainActivity;
import com.elberen.walle.R;
import com.elberen.walle.singletons.GalleryManager;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Broadcast Reciever to check for new photos in the background
 *
 */
@SuppressWarnings("ConstantConditions")
public class GalleryAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = GalleryAlarmReceiver.class.getName();

    public static boolean isAlarmSet(Context context) {
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent, so a
        // non-null result means a matching one from setAlarm already exists.
        boolean alarmUp = (PendingIntent.getBroadcast(context, 0,
                new Intent(context, GalleryAlarmReceiver.class),
                PendingIntent.FLAG_NO_CREATE) != null);
        if (alarmUp) { Log.v(TAG, "Alarm is already active"); }
        return alarmUp;
    }

    /**
     * Sets the repeating alarm on boot, otherwise checks for new photos and shows a notification.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        // The alarm's intent from setAlarm carries no action, so a null action, or any action
        // other than boot-completed, is handled as the alarm firing.
        if (action != null && action.equals("android.intent.action.BOOT_COMPLETED")) {
            Log.d(TAG, "boot time!");
            setAlarm(context);
        } else {
            Log.d(TAG, "alarm fired");
            Observable<Cursor> observable = GalleryManager.getInstance(context).getNewPhotos();
            // subscribeOn moves the photo query onto a new thread so onReceive returns without
            // waiting for it.
            observable.subscribeOn(Schedulers.newThread())
                    .subscribe(
                            cursor -> {
                                // The cursor is read only for its count and closed at once; the
                                // notification is posted whenever the observable emits, whatever
                                // that count is.
                                Log.d(TAG, "New messages: " + cursor.getCount());
                                cursor.close();
                                NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
                                Intent conversationIntent = new Intent(context, MainActivity.class);
                                conversationIntent.putExtra("launchGallery", true);

                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                                        .setPriority(Notification.PRIORITY_HIGH)
                                        .setCategory(Notification.CATEGORY_MESSAGE)
                                        .setSmallIcon(R.drawable.ic_launcher)
                                        .setContentTitle(context.getString(R.string.notification_new_photos_title))
                                        .setContentText(context.getString(R.string.notification_new_photos_text))
                                        .setAutoCancel(true);
                                builder.setDefaults(Notification.DEFAULT_ALL);

                                PendingIntent contentIntent;
                                // Request code 1 keeps this PendingIntent apart from the
                                // request-code-0 ones in NotificationService, and
                                // FLAG_CANCEL_CURRENT replaces any earlier one so the extra is
                                // current.
                                contentIntent = PendingIntent.getActivity(context, 1, conversationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                builder.setContentIntent(contentIntent);
                                // NOTIFICATION_ID_GALLERY is 3, so this replaces only an earlier
                                // gallery notification and leaves message notifications on id 1 in
                                // place.
                                mNotificationManager.notify(NotificationReceiver.NOTIFICATION_ID_GALLERY, builder.build());

                            },
                            throwable -> Log.e(TAG, throwable.getLocalizedMessage(), throwable)
                    );
        }
    }

    /**
     * Set a repeating alarm to check for new photos every hour
     */
    public static void setAlarm(Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarmMgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(appContext, GalleryAlarmReceiver.class);
        // Flags 0 reuse an existing matching PendingIntent, and AlarmManager replaces an alarm
        // with an equal PendingIntent, so calling setAlarm again reschedules rather than adds a
        // second alarm; RTC does not wake a sleeping device, so a due check waits until the device
        // wakes.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
        // First check runs 10 minutes from now
        alarmMgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis()
                + 600000L, AlarmManager.INTERVAL_HOUR, alarmIntent);
        Log.d(TAG, "Set new photo alarm");
    }
}
