package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

/**
 * Stand-in for Play services' GCM receiver (not served; push can't be had here). It takes the
 * RECEIVE broadcast the push service sends and starts this app's service declared for that
 * action, with the push's extras.
 */
public class GcmReceiver extends BroadcastReceiver {

    private static final String TAG = "GcmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A fresh intent: the broadcast's category would not match the service's filter.
        Intent service = new Intent(intent.getAction());
        service.setPackage(context.getPackageName());
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(service, 0);
        if (found == null || found.isEmpty()) {
            Log.e(TAG, "No service for " + intent.getAction());
            return;
        }
        service.setClassName(context, found.get(0).serviceInfo.name);
        context.startService(service);
    }
}
