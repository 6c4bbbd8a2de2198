package com.welrarex.middleware.camera;

/**
 * Told when a camera becomes ready (true) or goes away (false).
 */
public interface CameraChangeListener {
    void onCameraChange(boolean ready);
}
