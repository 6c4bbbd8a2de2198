package com.welrarex.middleware.camera;

/**
 * Told when a camera backend fails and cannot go on.
 */
public interface CameraErrorListener {
    void onError();
}
