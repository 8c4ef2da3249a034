/*
 * Queries the device's external image store for photos added in the last hour. When at least
 * NEW_MESSAGE_THRESHOLD of them exist, it emits the open cursor through an Observable. A single
 * instance holds the application context.
 */
package com.elberen.walle.singletons;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.MediaStore;
import android.util.Log;

import rx.Observable;

public class GalleryManager {
	@SuppressWarnings("UnusedDeclaration")
	private static final String TAG = GalleryManager.class.getName();

	public static final long INITIAL_INTERVAL = 10 * 60 * 1000; //10 minutes
	public static final long CHECK_INTERVAL = 60 * 60 * 1000; //1 Hour
	public static final int NEW_MESSAGE_THRESHOLD = 20;

	@SuppressLint("StaticFieldLeak")
	private static GalleryManager instance = null;
	private Context context;

	private GalleryManager(Context c) {
		context = c.getApplicationContext();
	}

    public static synchronized GalleryManager getInstance(Context c) {
        if (instance == null) {
            instance = new GalleryManager(c);
        }
        return instance;
    }


	public Observable<Cursor> getNewPhotos() {
		Observable<Cursor> observable = Observable.create(subscriber -> {
            // DATE_ADDED is stored in seconds, so the cutoff is converted from milliseconds: with
            // the clock at 1,700,003,600,000 ms, the cutoff is "1700000000".
            String lastDate = String.valueOf((System.currentTimeMillis() - CHECK_INTERVAL) / 1000L);
            Log.d(TAG, "lastDate: " + lastDate);

            ContentResolver cr = context.getContentResolver();
            // Only the date column is projected, photos in the one bucket named in the selection
            // are excluded, and rows come newest first.
            Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, // Uri
                new String[]{MediaStore.Images.ImageColumns.DATE_ADDED}, // projection
                MediaStore.Images.ImageColumns.DATE_ADDED + " > "
                    + lastDate + " AND bucket_display_name != 'Trumpit'", // Selections
                null, // Selection args (none).
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC"); // Sort order.

            Log.d(TAG, DatabaseUtils.dumpCursorToString(c));
            if (c != null && c.moveToFirst()) {
                int count = c.getCount();
                // With fewer than 20 rows, or none, the cursor is closed here and the Observable
                // completes without emitting. When the cursor is emitted it stays open, and the
                // subscriber must close it.
                if (count >= NEW_MESSAGE_THRESHOLD) {
                    subscriber.onNext(c);
                } else {
                    c.close();
                }
            } else if (c != null) {
                c.close();
            }
            subscriber.onCompleted();
        });
		return observable;
	}
}
