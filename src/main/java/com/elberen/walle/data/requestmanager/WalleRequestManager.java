package com.elberen.walle.data.requestmanager;

import android.content.Context;

import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.elberen.walle.data.service.WalleRequestService;

public final class WalleRequestManager extends RequestManager {

    private static WalleRequestManager sInstance;

    /**
     * Returns the singleton instance of the WalleRequestManager.
     *
     * @param context A context to use
     * @return The singleton instance of the WalleRequestManager
     */
    public static WalleRequestManager from(Context context) {
        // Creation is unsynchronized, and only the first call's context reaches the constructor;
        // later contexts are ignored.
        if (sInstance == null) {
            sInstance = new WalleRequestManager(context);
        }

        return sInstance;
    }


    private WalleRequestManager(Context context) {
        // Requests are executed by WalleRequestService.
        super(context, WalleRequestService.class);
    }
}
