/*
 * Saves bitmaps as WEBP files at quality 100, emits each saved file's URI through an Observable,
 * and asks the media scanner to index the files. One instance per process holds the application
 * context, so callers may pass any context to getInstance.
 */
package com.elberen.walle.singletons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.elberen.walle.utils.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import rx.Observable;

public class DiskManager {
	@SuppressWarnings("UnusedDeclaration")
	private static final String TAG = DiskManager.class.getName();
	public static final int QUALITY = 100;

	@SuppressLint("StaticFieldLeak")
	private static DiskManager instance = null;
	private Context context;

	private DiskManager(Context c) {
		context = c.getApplicationContext();
	}

    public static synchronized DiskManager getInstance(Context c) {
        if (instance == null) {
            instance = new DiskManager(c);
        }
        return instance;
    }


	/**
	 * Nothing runs until subscription. The bitmaps are then handled in order on the subscribing
	 * thread, with one onNext per written file and a single onCompleted at the end.
	 */
	public Observable<String> writeImageFile(final Bitmap... bitmaps) {
		Observable<String> observable = Observable.create(subscriber -> {
            for (Bitmap bitmap : bitmaps) {
                File file = MediaUtils.createImageFile(context,
                    "webp");
                // A file is created and recorded as the last image for every bitmap, including a
                // null or recycled one that is never written.
                MediaUtils.setLastImageFile(context, file);

                if (bitmap != null && !bitmap.isRecycled()) {
                    Log.v(TAG, "saving image to: " + file);
                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        // Checked again after the stream is opened. If the bitmap is recycled by
                        // then, the stream is closed and neither a URI nor a scan follows.
                        if (!bitmap.isRecycled()) {
                            bitmap.compress(Bitmap.CompressFormat.WEBP,
                                QUALITY, fos);
                            fos.flush();
                            fos.close();

                            String attachmentUri = Uri.fromFile(file).toString();
                            subscriber.onNext(attachmentUri);
                        } else {
                            Log.e(TAG, "doInBackground -->bitmap is recycled already");
                            fos.close();
                            // skip the media scan for this file
                            continue;
                        }
                    } catch (IOException e) {
                        // An I/O failure goes to the crash reporter and the log but not to
                        // onError, so the stream still completes and that bitmap yields no URI.
                        Crashlytics.logException(e);
                        Log.e(TAG, "IO Exception", e);
                    }
                }
                // Also reached for null or recycled bitmaps and after an I/O failure.
                MediaScannerConnection.scanFile(context,
                                                new String[]{file.getAbsolutePath()},
                                                null,
                                                null);
            }
            subscriber.onCompleted();
        });
		return observable;
	}
}
