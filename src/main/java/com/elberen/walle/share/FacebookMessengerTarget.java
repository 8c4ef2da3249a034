package com.elberen.walle.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Shares to Facebook Messenger. Messenger takes the picture alone, so unlike NativeShare the
 * intent carries only the stream, sent straight to the Messenger package.
 */
public class FacebookMessengerTarget extends ShareTarget {

    public FacebookMessengerTarget(CharSequence label, Drawable icon, String packageName, String shareMessage) {
        super(label, icon, packageName, shareMessage);
    }

    @Override
    public Intent getShareIntent(Context context, Uri uri) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("image/*");
        share.setPackage(getPackageName());
        share.putExtra(Intent.EXTRA_STREAM, uri);
        return share;
    }
}
