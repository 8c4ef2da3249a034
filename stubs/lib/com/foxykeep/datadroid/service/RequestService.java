package com.foxykeep.datadroid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for DataDroid (not served): a Service that runs each request's Operation on a worker
 * thread, in the order they came, and sends the outcome back to the RequestManager.
 */
public abstract class RequestService extends Service {

    public static final String EXTRA_REQUEST = "com.foxykeep.datadroid.extra.request";
    public static final String EXTRA_RECEIVER = "com.foxykeep.datadroid.extra.receiver";
    public static final String EXTRA_STATUS_CODE = "com.foxykeep.datadroid.extra.statusCode";
    public static final String EXTRA_ERROR_MESSAGE = "com.foxykeep.datadroid.extra.errorMessage";

    public static final int SUCCESS = 0;
    public static final int CONNECTION_ERROR = 1;
    public static final int DATA_ERROR = 2;
    public static final int CUSTOM_ERROR = 3;

    private static final String TAG = RequestService.class.getSimpleName();

    public interface Operation {
        Bundle execute(Context context, Request request)
                throws ConnectionException, DataException, CustomRequestException;
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private int pending;

    public abstract Operation getOperationForType(int requestType);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        synchronized (this) {
            pending++;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handle(intent);
                } finally {
                    synchronized (RequestService.this) {
                        if (--pending == 0) {
                            stopSelf(startId);
                        }
                    }
                }
            }
        });
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        Request request = intent.getParcelableExtra(EXTRA_REQUEST);
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        Bundle result = new Bundle();
        int code;
        try {
            Operation operation = getOperationForType(request.getRequestType());
            if (operation == null) {
                Log.e(TAG, "No operation for " + request);
                code = DATA_ERROR;
            } else {
                Bundle data = operation.execute(this, request);
                if (data != null) {
                    result.putAll(data);
                }
                code = SUCCESS;
            }
        } catch (ConnectionException e) {
            Log.w(TAG, request + " failed with status " + e.getStatusCode(), e);
            result.putInt(EXTRA_STATUS_CODE, e.getStatusCode());
            code = CONNECTION_ERROR;
        } catch (CustomRequestException e) {
            result.putString(EXTRA_ERROR_MESSAGE, e.getMessage());
            code = CUSTOM_ERROR;
        } catch (DataException | RuntimeException e) {
            Log.e(TAG, request + " failed", e);
            code = DATA_ERROR;
        }
        if (receiver != null) {
            receiver.send(code, result);
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
