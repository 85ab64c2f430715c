// Stands in for OkGo 3's (lzy) request.GetRequest, which no registry here serves.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetRequest {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String url;

    public GetRequest(String url) {
        this.url = url;
    }

    /** Fetches the url on a background thread; the callback's result comes on the main thread. */
    public <T> void execute(final Callback<T> callback) {
        // Each call here starts its own thread, unlike OkGo, which runs the request through an
        // OkHttp call.
        new Thread(() -> {
            Response<T> response;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // These timeouts are fixed here, while OkGo takes them from its OkHttpClient.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                int code = conn.getResponseCode();
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + url);
                }
                try (InputStream in = conn.getInputStream()) {
                    response = Response.success(callback.convertResponse(in));
                }
            } catch (Exception e) {
                response = Response.error(e);
            } finally {
                if (conn != null) conn.disconnect();
            }
            final Response<T> result = response;
            MAIN.post(() -> {
                if (result.isSuccessful()) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(result);
                }
            });
        }, "OkGo GET").start();
    }
}
