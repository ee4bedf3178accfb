package com.ralmeto.detective.utils;

import okhttp3.Call;

/**
 * Answer of HttpUtils.sendGet, on the main thread. code is the request code given to sendGet.
 */
public interface HttpListener {
    void onResponse(String response, int id, int code);

    void onError(Call call, Exception e, int id, int code);
}
