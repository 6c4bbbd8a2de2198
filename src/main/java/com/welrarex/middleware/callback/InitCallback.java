package com.welrarex.middleware.callback;

/**
 * Called by the engine while NativeOsaiInit loads the model, with the progress 0..100.
 */
public interface InitCallback {
    void onProgress(int progress);
}
