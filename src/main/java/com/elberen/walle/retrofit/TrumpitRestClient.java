/*
 * Lazily builds one process-wide Retrofit implementation of TrumpitRestService. It uses the shared
 * OkHttp client, an RxJava call adapter so endpoints can return Observables, and a Gson converter
 * for JSON bodies.
 */
package com.elberen.walle.retrofit;

import android.content.Context;

import com.elberen.walle.data.provider.WalleNetUtils;
import com.elberen.walle.singletons.OkHttpManager;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class TrumpitRestClient {

    private static final String TAG = TrumpitRestClient.class.getSimpleName();
    private static TrumpitRestService restService = null;

    /**
     * Synchronized, so concurrent first calls build the service only once. ctx is used only on
     * that first call, and later contexts are ignored.
     */
    public synchronized static TrumpitRestService getInstance(Context ctx) {

        if (restService == null) {

            OkHttpClient client = OkHttpManager.getClient();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(WalleNetUtils.getServerUrl(ctx)+ "/")
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();

            restService = retrofit.create(TrumpitRestService.class);

        }

        return restService;
    }
}
