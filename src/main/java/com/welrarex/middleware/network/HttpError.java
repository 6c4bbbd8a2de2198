package com.welrarex.middleware.network;

/**
 * Why a request failed: the HTTP status of the reply, or -1 when no reply came, and the message.
 */
public class HttpError {
    public final int code;
    public final String message;

    public HttpError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
