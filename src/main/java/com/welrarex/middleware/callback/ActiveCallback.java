package com.welrarex.middleware.callback;

/**
 * The result of one device activation: 0 activated, 4 server error, 7 invalid code.
 */
public interface ActiveCallback {
    void onActive(int status);
}
