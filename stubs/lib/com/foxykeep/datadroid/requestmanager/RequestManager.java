package com.foxykeep.datadroid.requestmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.foxykeep.datadroid.service.RequestService;

/**
 * Stand-in for DataDroid (not served): hands each request to the RequestService and calls the
 * listener with its outcome on the main thread.
 */
public abstract class RequestManager {

    public interface RequestListener {
        /** @param resultData never null */
        void onRequestFinished(Request request, Bundle resultData);

        void onRequestConnectionError(Request request, int statusCode);

        void onRequestDataError(Request request);

        void onRequestCustomError(Request request, Bundle resultData);
    }

    private final Context context;
    private final Class<? extends RequestService> serviceClass;

    protected RequestManager(Context context, Class<? extends RequestService> serviceClass) {
        this.context = context.getApplicationContext();
        this.serviceClass = serviceClass;
    }

    /**
     * @param listener may be null when nobody waits for the outcome
     */
    public void execute(final Request request, final RequestListener listener) {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(RequestService.EXTRA_REQUEST, request);
        final Handler main = new Handler(Looper.getMainLooper());
        intent.putExtra(RequestService.EXTRA_RECEIVER,
                new ResultReceiver(main) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // Robolectric's ResultReceiver calls this on the sender's thread, not the
                        // handler's, so the outcome is posted to the main thread here.
                        main.post(() -> deliver(request, listener, resultCode, resultData));
                    }
                });
        context.startService(intent);
    }

    private static void deliver(Request request, RequestListener listener, int resultCode, Bundle resultData) {
        if (listener == null) {
            return;
        }
        switch (resultCode) {
            case RequestService.SUCCESS:
                listener.onRequestFinished(request, resultData);
                break;
            case RequestService.CONNECTION_ERROR:
                listener.onRequestConnectionError(request,
                        resultData.getInt(RequestService.EXTRA_STATUS_CODE));
                break;
            case RequestService.CUSTOM_ERROR:
                listener.onRequestCustomError(request, resultData);
                break;
            default:
                listener.onRequestDataError(request);
                break;
        }
    }
}
