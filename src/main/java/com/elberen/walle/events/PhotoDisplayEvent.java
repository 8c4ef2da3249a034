/*
 * Event carrying a photo either as a Bitmap or as raw image bytes. Each constructor sets only one
 * of the two fields, so the getter for the other form returns null.
 */
package com.elberen.walle.events;

import android.graphics.Bitmap;

public class PhotoDisplayEvent {

    private static final String TAG = PhotoDisplayEvent.class.getSimpleName();

    private Bitmap mBitmap;
    private byte[] mImageBytes;

    public PhotoDisplayEvent(Bitmap b) {
        mBitmap = b;
    }

    public PhotoDisplayEvent(byte[] bytes) {
        mImageBytes = bytes;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public byte[] getImageBytes() {
        return mImageBytes;
    }

}
