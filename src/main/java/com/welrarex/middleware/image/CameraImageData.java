/*
 * Snapshots the camera's current preview frame from CameraManager as NV21 bytes together with the
 * preview size. If the camera is closed, the fields stay null and 0.
 */
package com.welrarex.middleware.image;

import com.welrarex.middleware.camera.CameraBase;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.core.LogcatManager;

public final class CameraImageData implements ImageData {
    private byte[] data;
    private int w, h;

    public CameraImageData() {
        if (!CameraManager.getInstance().isOpen()) {
            LogcatManager.printLogcat("摄像头未开启");
            return;
        }
        CameraBase camera = CameraManager.getInstance().getCamera();
        this.w = camera.getPreviewWidth();
        this.h = camera.getPreviewHeight();
        // The byte array is the one returned by CameraManager.getByteBuffer; it is not copied
        // here.
        data = CameraManager.getInstance().getByteBuffer();
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public int getColorType() {
        return ColorConversionCodes.COLOR_YUV2BGR_NV21;
    }

    @Override
    public int getWidth() {
        return w;
    }

    @Override
    public int getHeight() {
        // NV21 holds h rows of Y followed by h/2 rows of interleaved VU, so a 640x480 preview
        // reports height 720, viewing the buffer as one byte plane.
        return h * 3 / 2;
    }

    @Override
    public void release() {
        data = null;
    }

    @Override
    public int getDataType() {
        return 1;
    }
}
