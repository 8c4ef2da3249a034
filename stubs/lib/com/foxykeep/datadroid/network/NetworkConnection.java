package com.foxykeep.datadroid.network;

import android.content.Context;

import com.foxykeep.datadroid.exception.ConnectionException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Stand-in for DataDroid (not served): one HTTP call, made with okhttp. GET parameters go in the
 * query string, POST parameters are form-encoded.
 */
public final class NetworkConnection {

    public enum Method {
        GET, POST
    }

    public static final class ConnectionResult {
        /** The reply's body, never null. */
        public final String body;

        ConnectionResult(String body) {
            this.body = body;
        }
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String url;
    private Method method = Method.GET;
    private HashMap<String, String> headers = new HashMap<String, String>();
    private HashMap<String, String> parameters = new HashMap<String, String>();

    public NetworkConnection(Context context, String url) {
        this.url = url;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setHeaderList(HashMap<String, String> headers) {
        this.headers = headers;
    }

    /** Replaces any earlier parameters. */
    public void setParameters(HashMap<String, String> parameters) {
        this.parameters = parameters;
    }

    public ConnectionResult execute() throws ConnectionException {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new ConnectionException("Bad URL " + url, -1);
        }
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue() == null ? "" : header.getValue());
        }
        if (method == Method.GET) {
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            for (Map.Entry<String, String> param : parameters.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
            builder.url(urlBuilder.build()).get();
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : parameters.entrySet()) {
                form.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
            }
            builder.url(httpUrl).post(form.build());
        }
        try {
            Response response = CLIENT.newCall(builder.build()).execute();
            String body = response.body().string();
            if (response.code() >= 400) {
                throw new ConnectionException(body, response.code());
            }
            return new ConnectionResult(body);
        } catch (IOException e) {
            throw new ConnectionException(e);
        }
    }
}
