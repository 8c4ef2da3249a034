/*
 * Removes an image in two steps on a background worker. startDeleteMediaStoreImageService packs a
 * content URI string and a file path into an intent, and onHandleIntent deletes the matching
 * content-provider row and then the file through MediaUtils.
 */
package com.elberen.walle.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elberen.walle.utils.MediaUtils;

import hugo.weaving.DebugLog;

public class DeleteMediaStoreImage extends IntentService {

    private static final String TAG = DeleteMediaStoreImage.class.getSimpleName();

    public static final String ACTION_DELETE_IMAGE = "it.trump.ACTION_DELETE_IMAGE";

    public static final String EXTRA_CONTENT_URI = "it.trump.EXTRA_CONTENT_IMAGE";
    public static final String EXTRA_IMAGE_PATH = "it.trump.IMAGE_PATH";

    /**
     * The name argument is ignored, so like the no-argument constructor this names the worker
     * thread after the class.
     */
    public DeleteMediaStoreImage(String name) {
        super(DeleteMediaStoreImage.class.getSimpleName());
    }

    public DeleteMediaStoreImage() {
        super(DeleteMediaStoreImage.class.getSimpleName());
    }

    @DebugLog
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without effect.
        if (ACTION_DELETE_IMAGE.equals(intent.getAction())) {
            // The provider row is deleted before the file, with no selection, so the URI alone
            // picks the row.
            getContentResolver().delete(Uri.parse(intent.getStringExtra(EXTRA_CONTENT_URI)), null, null);
            MediaUtils.deleteImageFile(this, intent.getStringExtra(EXTRA_IMAGE_PATH));
        }
    }

    @DebugLog
    public static void startDeleteMediaStoreImageService(Context context, String uri, String filePath) {
        Intent intent = new Intent(context, DeleteMediaStoreImage.class);
        intent.setAction(ACTION_DELETE_IMAGE);
        intent.putExtra(EXTRA_CONTENT_URI, uri);
        intent.putExtra(EXTRA_IMAGE_PATH, filePath);
        context.startService(intent);
    }
}
