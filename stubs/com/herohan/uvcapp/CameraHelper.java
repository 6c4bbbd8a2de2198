// Stand-in for the UVC camera library's CameraHelper: a USB video camera (an attached device with
// an interface of class 14) that opens, offers a few frame sizes and, while previewing, hands
// NV21 frames of the preview size to the frame callback. The library is Android-only with a
// native part and no registry serves it.
package com.herohan.uvcapp;

import android.app.ActivityThread;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCParam;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraHelper implements ICameraHelper {
    private static final List<Size> SIZES = Arrays.asList(
            new Size(160, 120), new Size(320, 240), new Size(640, 480), new Size(1280, 720));
    private static final long FRAME_MS = 33;

    private final List<Surface> surfaces = new CopyOnWriteArrayList<>();
    private volatile StateCallback stateCallback;
    private volatile IFrameCallback frameCallback;
    private volatile UsbDevice device;
    private volatile boolean opened;
    private volatile Size previewSize = SIZES.get(2);
    private Thread previewThread;
    private boolean deviceOpened;

    @Override
    public void setStateCallback(StateCallback callback) {
        stateCallback = callback;
        if (callback == null) {
            return;
        }
        UsbManager usb = (UsbManager) ActivityThread.currentApplication().getSystemService(Context.USB_SERVICE);
        for (UsbDevice d : usb.getDeviceList().values()) {
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                    callback.onAttach(d);
                    break;
                }
            }
        }
    }

    @Override
    public void selectDevice(UsbDevice device) {
        this.device = device;
        boolean first = !deviceOpened;
        deviceOpened = true;
        if (stateCallback != null) {
            stateCallback.onDeviceOpen(device, first);
        }
    }

    @Override
    public void openCamera(UVCParam param) {
        if (device == null) {
            throw new IllegalStateException("no device selected");
        }
        opened = true;
        if (stateCallback != null) {
            stateCallback.onCameraOpen(device);
        }
    }

    @Override
    public void closeCamera() {
        if (!opened) {
            return;
        }
        stopPreview();
        opened = false;
        if (stateCallback != null) {
            stateCallback.onCameraClose(device);
        }
    }

    /**
     * This stub returns a fixed list, whereas the library reports the sizes the attached camera
     * offers.
     */
    @Override
    public List<Size> getSupportedSizeList() {
        return SIZES;
    }

    @Override
    public void setPreviewSize(Size size) {
        for (Size s : SIZES) {
            if (s.width == size.width && s.height == size.height) {
                previewSize = s;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported size " + size.width + "x" + size.height);
    }

    /**
     * The surface is only stored and nothing is drawn on it here, unlike the library, which
     * renders the preview onto added surfaces.
     */
    @Override
    public void addSurface(Surface surface, boolean isRecordable) {
        surfaces.add(surface);
    }

    @Override
    public void removeSurface(Surface surface) {
        surfaces.remove(surface);
    }

    @Override
    public synchronized void startPreview() {
        if (!opened) {
            throw new IllegalStateException("camera not open");
        }
        if (previewThread != null) {
            return;
        }
        previewThread = new Thread(this::stream, "UVC-preview");
        previewThread.start();
    }

    @Override
    public void stopPreview() {
        Thread t;
        synchronized (this) {
            t = previewThread;
            previewThread = null;
        }
        if (t != null) {
            t.interrupt();
            if (t != Thread.currentThread()) {
                try {
                    t.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * pixelFormat is ignored and frames are always NV21 here, whereas the library converts frames
     * to the requested format.
     */
    @Override
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        frameCallback = callback;
    }

    // NV21: the Y plane, then interleaved V,U at half resolution; the picture moves each frame.
    private void stream() {
        int n = 0;
        while (!Thread.currentThread().isInterrupted()) {
            Size size = previewSize;
            int w = size.width, h = size.height;
            byte[] frame = new byte[w * h * 3 / 2];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    frame[y * w + x] = (byte) (x + y + n * 4);
                }
            }
            for (int i = w * h; i < frame.length; i += 2) {
                frame[i] = (byte) (128 + n);
                frame[i + 1] = (byte) (128 - n);
            }
            IFrameCallback callback = frameCallback;
            if (callback != null) {
                callback.onFrame(ByteBuffer.wrap(frame));
            }
            n++;
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
