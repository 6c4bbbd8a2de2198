/*
 * Picks and drives one camera backend behind the CameraBase interface. start prefers a UVC device
 * found on USB; otherwise it opens a built-in camera through CameraPreview or Camera2Source,
 * chosen by cameraApi or by SDK level. Settings made before a backend exists (preview surface,
 * listener, log callback, brightness) are kept here and passed to each new backend, and most other
 * calls are forwarded. A UVC error triggers restart, which stops that backend and falls back to a
 * built-in camera. initContext must come first, because start queries the USB service through the
 * stored context.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.view.Surface;

public class CameraSelector extends CameraBase {
    private final int productId;
    private final int vendorId;
    private final int cameraApi;
    private final int lensFacing;
    private final String usbName;
    /**
     * Built once and handed to each UVC controller as its error listener, so errors call restart
     * on this instance.
     */
    private final CameraErrorListener restartTask = this::restart;
    private int brightness;
    private Context context;
    private CameraBase backend;
    private Surface pendingSurface;

    public CameraSelector(int productId, int vendorId, int cameraApi, int lensFacing, String usbName) {
        this.productId = productId;
        this.vendorId = vendorId;
        this.cameraApi = cameraApi;
        this.lensFacing = lensFacing;
        this.usbName = usbName;
    }


    @Override
    public void initContext(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        if (hasUsbCamera(context)) {
            startUsbCamera();
        } else {
            selectBackend();
        }
    }

    private void restart() {
        // selectBackend does not check USB again, so after a UVC error the replacement is a
        // built-in camera; if hasCamera() is false, the stopped backend stays in place.
        backend.stop();
        selectBackend();
    }

    private void selectBackend() {
        if (hasCamera()) {
            // cameraApi 1 and 2 force CameraPreview or Camera2Source; any other value uses
            // Camera2Source from Lollipop (API 21) on.
            if (cameraApi == 1) {
                backend = new CameraPreview(lensFacing);
            } else if (cameraApi == 2) {
                backend = new Camera2Source(lensFacing);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    backend = new Camera2Source(lensFacing);
                } else {
                    backend = new CameraPreview(lensFacing);
                }
            }
            // Context and surface are set before start so that Camera2Source has its output
            // surfaces ready when the camera opens.
            backend.initContext(context);
            backend.setPreviewSurface(pendingSurface, false);
            backend.setCameraChangeListener(cameraChangeListener);
            backend.setLogcatCallback(logcatCallback);
            backend.start();
        }
    }

    private void startUsbCamera() {

        backend = new UvcCameraController(productId, vendorId, usbName);
        // The second argument is true only when a caller surface is pending.
        backend.setPreviewSurface(pendingSurface, pendingSurface != null);
        backend.initContext(context);
        ((UvcCameraController) backend).setErrorListener(restartTask);

        // Brightness set while no backend existed reaches only the UVC backend, since
        // selectBackend does not pass it on.
        backend.setBrightness(brightness);
        backend.setCameraChangeListener(cameraChangeListener);
        backend.setLogcatCallback(logcatCallback);
        backend.start();
    }

    public CameraBase getBackend() {
        return backend;
    }

    @Override
    public int getPreviewWidth() {
        if (backend != null) {
            // Reads the backend's fields directly rather than its getters.
            return backend.previewWidth;
        }
        // DEFAULT_WIDTH x DEFAULT_HEIGHT is reported until a backend exists.
        return DEFAULT_WIDTH;
    }

    @Override
    public int getPreviewHeight() {
        if (backend != null) {
            return backend.previewHeight;
        }
        return DEFAULT_HEIGHT;
    }

    @Override
    public boolean setPreviewSurface(Surface previewSurface, boolean backnormal) {
        super.setPreviewSurface(previewSurface, backnormal);
        // Kept so that each later backend, including one made by restart, starts with this
        // surface; without a backend, true is returned.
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
        // Only the backend reacts; the selector's own surface fields stay as they are.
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
        // Stored here too so that a backend created later, including one made by restart, gets the
        // listener.
        super.setCameraChangeListener(listener);
    }

    @Override
    public boolean isRunning() {
        return backend != null && backend.isRunning();
    }

    @Override
    public void setBrightness(int brightness) {
        if (backend == null) {
            // Stored only until a backend exists; later calls go straight to the backend and are
            // not kept.
            this.brightness = brightness;
        } else {
            backend.setBrightness(brightness);
        }
    }

    @Override
    public int getBrightness() {
        if (backend != null) {
            return backend.getBrightness();
        }
        return 0;
    }

    private static boolean hasCamera() {
        // Counts cameras through the old Camera API even when Camera2Source will be used.
        return Camera.getNumberOfCameras() > 0;
    }

    private static boolean hasUsbCamera(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Any attached device that UvcCameraController accepts as UVC is enough, and the first
        // match ends the scan.
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (UvcCameraController.isUvcDevice(device)) {
                return true;
            }
        }
        return false;
    }
}
