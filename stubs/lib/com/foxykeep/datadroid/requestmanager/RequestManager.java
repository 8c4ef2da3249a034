package com.foxykeep.datadroid.requestmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.foxykeep.datadroid.service.RequestService;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for DataDroid (not served): hands each request to the RequestService and calls the
 * listeners waiting for it with its outcome on the main thread. A request equal to one still in
 * progress is not sent again; its listener waits for the one sent.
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
    private final Map<Request, Set<RequestListener>> inProgress = new HashMap<>();

    protected RequestManager(Context context, Class<? extends RequestService> serviceClass) {
        this.context = context.getApplicationContext();
        this.serviceClass = serviceClass;
    }

    /**
     * @param listener may be null when nobody waits for the outcome
     */
    public void execute(final Request request, final RequestListener listener) {
        synchronized (inProgress) {
            boolean sent = inProgress.containsKey(request);
            if (!sent) {
                inProgress.put(request, new LinkedHashSet<>());
            }
            addRequestListener(listener, request);
            if (sent) {
                return;
            }
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(RequestService.EXTRA_REQUEST, request);
        final Handler main = new Handler(Looper.getMainLooper());
        intent.putExtra(RequestService.EXTRA_RECEIVER,
                new ResultReceiver(main) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // Robolectric's ResultReceiver calls this on the sender's thread, not the
                        // handler's, so the outcome is posted to the main thread here.
                        main.post(() -> {
                            Set<RequestListener> listeners;
                            synchronized (inProgress) {
                                listeners = inProgress.remove(request);
                            }
                            for (RequestListener listener : listeners) {
                                deliver(request, listener, resultCode, resultData);
                            }
                        });
                    }
                });
        context.startService(intent);
    }

    public boolean isRequestInProgress(Request request) {
        synchronized (inProgress) {
            return inProgress.containsKey(request);
        }
    }

    /** Makes the listener hear of the request's outcome too, if it is still in progress. */
    public void addRequestListener(RequestListener listener, Request request) {
        synchronized (inProgress) {
            if (listener != null && inProgress.containsKey(request)) {
                inProgress.get(request).add(listener);
            }
        }
    }

    /** The listener hears of no request any more. */
    public void removeRequestListener(RequestListener listener) {
        synchronized (inProgress) {
            for (Set<RequestListener> listeners : inProgress.values()) {
                listeners.remove(listener);
            }
        }
    }

    private static void deliver(Request request, RequestListener listener, int resultCode, Bundle resultData) {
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
