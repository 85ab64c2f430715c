// Stands in for OkGo 3's (lzy) callback.Callback, which no registry here serves.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

import java.io.InputStream;

/** Turns a response body into T (off the main thread), then hears the outcome on the main thread. */
public interface Callback<T> {
    /**
     * The library passes an okhttp3 Response here, not the bare body stream.
     */
    T convertResponse(InputStream body) throws Exception;

    void onSuccess(Response<T> response);

    void onError(Response<T> response);
}
