package com.welrarex.middleware.network;

import java.util.Map;

/**
 * The outcome of one request: the body and headers of a successful reply, or the failure.
 */
public interface HttpCallback<T> {
    void onSuccess(T response, Map headers);

    void onFailure(String url, HttpError error);
}
