package com.welrarex.middleware.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.view.Surface;

/**
 * Picks and wraps the real backend. A UVC device over USB wins when attached, otherwise a built-in
 * camera is used. Most calls are forwarded to the backend, or answered with defaults while there
 * is none.
 */
public class CameraSelector extends CameraBase {
    private final int deviceId;
    private final int usbIndex;
    private final int backendType;
    private final int lensFacing;
    private final String usbName;
    /**
     * On a UVC error the USB backend is stopped and a built-in camera backend is selected instead.
     */
    private final CameraErrorListener restartTask = () -> restart();
    /**
     * Held until a backend exists. Only the USB path passes it on.
     */
    private int orientation;
    private Context context;
    private CameraBase backend;
    /**
     * Kept so that a backend created later receives the last surface given.
     */
    private Surface pendingSurface;

    public CameraSelector(int deviceId, int usbIndex, int backendType, int lensFacing, String usbName) {
        this.deviceId = deviceId;
        this.usbIndex = usbIndex;
        this.backendType = backendType;
        this.lensFacing = lensFacing;
        this.usbName = usbName;
    }


    @Override
    public void initContext(Context context) {
        this.context = context;
    }

    @Override
    public void start2() {
        if (hasUsbCamera(context)) {
            startUsbCamera();
        } else {
            selectBackend();
        }
    }

    private void restart() {
        backend.stop();
        selectBackend();
    }

    private void selectBackend() {
        // With no built-in camera nothing new is created.
        if (hasCamera()) {
            // 1 means CameraPreview and 2 means Camera2Source. Any other value picks Camera2Source
            // from Lollipop up.
            if (backendType == 1) {
                backend = new CameraPreview(lensFacing);
            } else if (backendType == 2) {
                backend = new Camera2Source(lensFacing);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    backend = new Camera2Source(lensFacing);
                } else {
                    backend = new CameraPreview(lensFacing);
                }
            }
            backend.initContext(context);
            backend.setPreviewSurface(pendingSurface, false);
            backend.setCameraChangeListener(cameraChangeListener);
            backend.setLogcatCallback(logcatCallback);
            backend.start2();
        }
    }

    private void startUsbCamera() {

        backend = new UvcCameraController(deviceId, usbIndex, usbName);
        // backnormal is true exactly when a surface was supplied.
        backend.setPreviewSurface(pendingSurface, pendingSurface != null);
        backend.initContext(context);
        ((UvcCameraController) backend).setErrorListener(restartTask);

        backend.setOrientation(orientation);
        backend.setCameraChangeListener(cameraChangeListener);
        backend.setLogcatCallback(logcatCallback);
        backend.start2();
    }

    public CameraBase getBackend() {
        return backend;
    }

    @Override
    public int getPreviewWidth() {
        if (backend != null) {
            return backend.previewWidth;
        }
        // 640x480 is reported until a backend exists.
        return 640;
    }

    @Override
    public int getPreviewHeight() {
        if (backend != null) {
            return backend.previewHeight;
        }
        return 480;
    }

    @Override
    public boolean setPreviewSurface(Surface previewSurface, boolean backnormal) {
        super.setPreviewSurface(previewSurface, backnormal);
        pendingSurface = previewSurface;
        if (backend != null) {
            return backend.setPreviewSurface(previewSurface, backnormal);
        }

        return true;
    }

    @Override
    public void setLogcatCallback(LogcatCallback callback) {
        super.setLogcatCallback(callback);
        if (backend != null) {
            backend.setLogcatCallback(callback);
        }
    }

    @Override
    public void release() {
        super.release();
        if (backend != null) {
            backend.release();
        }
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        if (backend != null) {
            backend.onSurfaceDestroyed(surface);
        }
    }

    public static boolean isSupported(Context context) {
        return hasCamera() || hasUsbCamera(context);
    }

    @Override
    public void stop() {
        if (backend != null) {
            backend.stop();
        }
    }

    @Override
    public byte[] getFrame() {
        if (backend != null) {
            return backend.getFrame();
        }
        return null;
    }

    @Override
    public void setCameraChangeListener(CameraChangeListener listener) {
        if (backend != null) {
            backend.setCameraChangeListener(listener);
        }
        // Stored here as well, so a backend created later gets it during setup.
        super.setCameraChangeListener(listener);
    }

    @Override
    public boolean isRunning() {
        return backend != null && backend.isRunning();
    }

    @Override
    public void setOrientation(int orientation) {
        if (backend == null) {
            this.orientation = orientation;
        } else {
            backend.setOrientation(orientation);
        }
    }

    @Override
    public int getCameraType() {
        if (backend != null) {
            return backend.getCameraType();
        }
        return 0;
    }

    private static boolean hasCamera() {
        return Camera.getNumberOfCameras() > 0;
    }

    /**
     * True at the first attached device that UvcCameraController accepts as UVC.
     */
    private static boolean hasUsbCamera(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (UvcCameraController.isUvcDevice(device)) {
                return true;
            }
        }
        return false;
    }
}
