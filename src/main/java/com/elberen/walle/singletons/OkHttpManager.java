package com.elberen.walle.singletons;

import android.content.Context;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * The app's shared HTTP clients: a plain one for API calls and one with a disk cache for media.
 */
public class OkHttpManager {

    private static final long CACHE_SIZE = 50L * 1024 * 1024;

    private static OkHttpClient client;
    private static OkHttpClient cachingClient;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public static synchronized OkHttpClient getCachingClient(Context context) {
        if (cachingClient == null) {
            File cacheDir = new File(context.getApplicationContext().getCacheDir(), "http");
            cachingClient = getClient().newBuilder()
                    .cache(new Cache(cacheDir, CACHE_SIZE))
                    .build();
        }
        return cachingClient;
    }
}
