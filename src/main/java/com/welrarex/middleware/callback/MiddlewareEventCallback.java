package com.welrarex.middleware.callback;

/**
 * Events of the middleware. onInit codes: 0 ready, 1 not activated or expired, 4/5 server or
 * init failure, 7 invalid activation code.
 */
public interface MiddlewareEventCallback {
    void onInit(int exceptionCode);

    void onClearFeature();

    void onLoadProgressChange(int progress, int type);

    void onUnbindDevice(boolean success, int errorCode);

    void onPreLearn(int result);

    default void onUpdateStoreInfoResult(boolean success) {
    }

    default void onRecognition(String[] ranks) {
    }

    default void onUpgradeModel(boolean result) {
    }
}
