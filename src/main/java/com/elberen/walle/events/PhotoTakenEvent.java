/*
 * Event carrying a captured Bitmap, fixed at construction, plus an optional file path that is set
 * afterwards; getPhotoPath returns null until setPhotoPath has been called.
 */
package com.elberen.walle.events;

import android.graphics.Bitmap;

import java.io.File;

public class PhotoTakenEvent {

    private static final String TAG = PhotoTakenEvent.class.getSimpleName();

    private final Bitmap mBitmap;

    private File mPhotoPath;

    public void setPhotoPath(File photoPath) {
        mPhotoPath = photoPath;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public PhotoTakenEvent(Bitmap b) {
        mBitmap = b;
    }

    public File getPhotoPath() {
        return mPhotoPath;
    }

}
