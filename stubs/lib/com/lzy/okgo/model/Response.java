// Stands in for OkGo 3's (lzy) model.Response, which no registry here serves.
package com.lzy.okgo.model;

/** A finished request: its body, or the exception that stopped it. */
public class Response<T> {
    private final T body;
    private final Throwable exception;

    private Response(T body, Throwable exception) {
        this.body = body;
        this.exception = exception;
    }

    public static <T> Response<T> success(T body) {
        return new Response<>(body, null);
    }

    public static <T> Response<T> error(Throwable exception) {
        return new Response<>(null, exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T body() {
        return body;
    }

    public Throwable getException() {
        return exception;
    }

    /** "OK", or what went wrong. */
    public String message() {
        // OkGo returns the HTTP reason phrase here, while this stub returns "OK" or the exception
        // text.
        return exception == null ? "OK" : String.valueOf(exception.getMessage());
    }
}
