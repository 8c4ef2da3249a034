/*
 * Asks the system media scanner to index a file, and keeps one remembered gallery image URI in the
 * default shared preferences. All three RedundantSaveCheck methods use a single fixed key.
 */
package com.elberen.walle.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class DiskUtils {

    public static void scanFile(Context c, String imageUri) {
        final Uri contentUri = Uri.parse(imageUri);
        final Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        mediaScanIntent.setData(contentUri);
        // A null Context skips the broadcast silently, after the URI has already been parsed.
        if (null != c) {
            c.sendBroadcast(mediaScanIntent);
        }
    }

    public static class RedundantSaveCheck {
        public static String getImageUriIfExists(Context c) {
            // Returns null when nothing has been stored, or after clearHistoryToSaveCopy.
            return PreferenceManager.getDefaultSharedPreferences(c)
                    .getString("it.trump.Editor.KEY_GALLERY_IMAGE_URI", null);
        }

        public static void setImageUri(Context c, String imageUri) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("it.trump.Editor.KEY_GALLERY_IMAGE_URI", imageUri);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate read sees the new value.
            editor.apply();
        }

        public static void clearHistoryToSaveCopy(Context c) {
            // Storing null through the editor removes the key, so the next lookup returns null.
            setImageUri(c, null);
        }
    }

}
