package com.welrarex.middleware.callback;

/**
 * Called by the engine with the JSON of a recognition it ran on its own (readiness state).
 */
public interface RecognitionCallback {
    void onRecognitionCallback(String data);
}
