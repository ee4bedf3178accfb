/*
 * Runs each GET on one shared OkHttpClient and hands the result to the listener on the main
 * thread. toServer() rewrites the URL first. sendGet() reads the body on OkHttp's thread and then
 * posts a Runnable to the main looper. That Runnable calls onResponse for statuses below 300, and
 * onError for other statuses or a network failure.
 */
package com.ralmeto.detective.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GET requests whose answers reach the listener on the main thread. When the system property
 * detective.server (such as http://127.0.0.1:8080) is set, it replaces each URL's scheme, host
 * and port.
 */
public class HttpUtils {

    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String toServer(String url) {
        String server = System.getProperty("detective.server");
        if (server == null || server.length() == 0) {
            return url;
        }
        // Only the scheme, host and port come from the property. The path and query of the request
        // URL are kept, so the encoded auth value is unchanged.
        HttpUrl target = HttpUrl.get(server);
        return HttpUrl.get(url).newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build().toString();
    }

    public static void sendGet(String url, final HttpListener listener, final int code) {
        Request request = new Request.Builder().url(toServer(url)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(call, e, 0, code);
                        }
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                final int status = response.code();
                // The body is read here, on OkHttp's background thread, because reading may block;
                // the main-thread Runnable only receives the finished String.
                final String body = response.body().string();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        // A status of 300 or more goes to onError with an IOException that names
                        // it, such as HTTP 500. id is 0 on both paths.
                        if (status < 300) {
                            listener.onResponse(body, 0, code);
                        } else {
                            listener.onError(call, new IOException("HTTP " + status), 0, code);
                        }
                    }
                });
            }
        });
    }
}
