/*
 * Holds the label, icon, package name and message for one app the user can share to, and leaves
 * each subclass to build the send intent from these values. It also maps the package name to an
 * analytics event name and records that event as a first-time event.
 */
package com.elberen.walle.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.elberen.walle.analytics.LocalyticsUtils;

public abstract class ShareTarget {
    private final CharSequence mLabel;
    private final Drawable mIcon;
    private final String mPackageName;
    private final String mShareMessage;

    protected ShareTarget(CharSequence label, Drawable icon, String packageName, String shareMessage) {
        mLabel = label;
        mIcon = icon;
        mPackageName = packageName;
        mShareMessage = shareMessage;
    }

    public abstract Intent getShareIntent(Context context, Uri uri);


    public CharSequence getLabel() {
        return mLabel;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getShareMessage() {
        return mShareMessage;
    }

    public void tagLocalyticsEvent(Context context) {
        String event = "Share_Other";
        String packageName = getPackageName();

        // A null package keeps "Share_Other". A non-null package that matches none of the
        // substrings falls through to "Share_SMS": a package containing "twitter" yields
        // "Share_Twitter", but any unrelated package is counted as SMS.
        if (packageName != null) {
            if (packageName.contains("com.google.android.gm")) {
                event = "Share_Gmail";
            } else if (packageName.contains("orca")) {
                event = "Share_FB_Messenger";
            } else if (packageName.contains("whatsapp")) {
                event = "Share_Whatapp";
            } else if (packageName.contains("instagram")) {
                event = "Share_Instagram";
            } else if (packageName.contains("twitter")) {
                event = "Share_Twitter";
            } else {
                event = "Share_SMS";
            }
        }
        LocalyticsUtils.tagFirstTimeEvent(context, event);
    }
}
