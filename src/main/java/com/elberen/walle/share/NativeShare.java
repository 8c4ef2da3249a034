/*
 * Builds an ACTION_SEND intent aimed at one app package, with the target's share message as text
 * and an image MIME type. The image URI is attached as a stream only when one is given.
 */
package com.elberen.walle.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class NativeShare extends ShareTarget {

    public NativeShare(CharSequence label, Drawable icon, String packageName, String shareMessage) {
        super(label, icon, packageName, shareMessage);
    }

    @Override
    public Intent getShareIntent(Context context, Uri uri) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, getShareMessage());
        share.setType("image/*");
        share.setPackage(getPackageName());
        if (uri != null) {
            share.putExtra(Intent.EXTRA_STREAM, uri);
        }
        return share;
    }
}
