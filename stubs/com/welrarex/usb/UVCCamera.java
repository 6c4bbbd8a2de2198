// Stand-in for the UVC library's UVCCamera (com.welrarex.usb, Android-only with a native part, no
// registry serves it): a device stand-in over a USB device opened by UsbMonitor. It claims the
// device's video interface, offers a few frame sizes (640x480 among them) and, while previewing,
// makes NV21 frames of the preview size whose light level follows the brightness control, keeping
// the latest one for getCache/getCacheTime.
package com.welrarex.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.view.Surface;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

public class UVCCamera {
    /** Returned by setPreviewSize for a size the camera does not offer. */
    private static final int ERROR_SIZE = -51;
    private static final long FRAME_MS = 66;

    private final List<Size> sizes = Arrays.asList(
            new Size(1, 0, 0, 1280, 720), new Size(1, 0, 1, 640, 480), new Size(1, 0, 2, 320, 240));
    private UsbMonitor.UsbControlBlock ctrlBlock;
    private UsbInterface videoInterface;
    private IEventCallback eventCallback;
    private IDebugCallback debugCallback;
    private ScheduledFuture checkFuture;
    private Surface previewDisplay;
    private volatile int brightness = 50;
    private int zoom;
    private int width = 640;
    private int height = 480;
    private Thread previewThread;
    private final Object cacheLock = new Object();
    private byte[] cache;
    private long cacheTime;

    public UVCCamera() {
    }

    public synchronized void open(UsbMonitor.UsbControlBlock block) {
        UsbDeviceConnection connection = block.getConnection();
        if (connection == null) {
            throw new IllegalStateException("device not opened: " + block.getDevice().getDeviceName());
        }
        UsbDevice device = block.getDevice();
        for (int i = 0; i < device.getInterfaceCount() && videoInterface == null; i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                videoInterface = device.getInterface(i);
            }
        }
        if (videoInterface == null || !connection.claimInterface(videoInterface, true)) {
            videoInterface = null;
            throw new IllegalStateException("no video interface: " + device.getDeviceName());
        }
        ctrlBlock = block;
    }

    public UsbDevice getDevice() {
        return ctrlBlock == null ? null : ctrlBlock.getDevice();
    }

    /** The controls of this stand-in hold no device state to read back. */
    public void updateCameraParams() {
    }

    public List<Size> getSupportedSizeList() {
        return sizes;
    }

    /** 0 when the size is offered (in either frame format), ERROR_SIZE otherwise. */
    public synchronized int setPreviewSize(int width, int height, int frameFormat, float bandwidth) {
        for (Size size : sizes) {
            if (size.width == width && size.height == height) {
                this.width = width;
                this.height = height;
                return 0;
            }
        }
        return ERROR_SIZE;
    }

    public void setPreviewDisplay(Surface surface) {
        previewDisplay = surface;
    }

    public void setEventCallback(IEventCallback callback) {
        eventCallback = callback;
    }

    public void setDebugCallback(IDebugCallback callback) {
        debugCallback = callback;
    }

    public synchronized void startPreview() {
        if (ctrlBlock == null || previewThread != null) {
            return;
        }
        final int w = width;
        final int h = height;
        previewThread = new Thread(() -> {
            byte[] frame = new byte[w * h * 3 / 2];
            for (int n = 0; !Thread.currentThread().isInterrupted(); n++) {
                // NV21: the Y plane, then interleaved V,U at half resolution (grey here)
                int level = brightness * 190 / 100;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        frame[y * w + x] = (byte) (level + ((x + y + 2 * n) & 0x3F));
                    }
                }
                Arrays.fill(frame, w * h, frame.length, (byte) 128);
                synchronized (cacheLock) {
                    cache = frame.clone();
                    cacheTime = System.currentTimeMillis();
                }
                if (n == 0 && eventCallback != null) {
                    eventCallback.onFirstPack();
                }
                try {
                    Thread.sleep(FRAME_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "uvc-preview");
        previewThread.start();
    }

    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            thread = previewThread;
            previewThread = null;
        }
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Copies the latest frame into buffer (as much as fits); nothing before the first frame. */
    public void getCache(byte[] buffer) {
        synchronized (cacheLock) {
            if (cache != null) {
                System.arraycopy(cache, 0, buffer, 0, Math.min(cache.length, buffer.length));
            }
        }
    }

    /** When the latest frame arrived (System.currentTimeMillis), 0 before the first. */
    public long getCacheTime() {
        synchronized (cacheLock) {
            return cacheTime;
        }
    }

    public ScheduledFuture getCheckFuture() {
        return checkFuture;
    }

    public void setCheckFuture(ScheduledFuture future) {
        checkFuture = future;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getBrightness() {
        return brightness;
    }

    /** This camera has no optical zoom: its range is 0..0. */
    public int getMinZoom() {
        return 0;
    }

    public int getMaxZoom() {
        return 0;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    /** Stops the preview, releases the video interface and closes the device. */
    public void destroy() {
        stopPreview();
        UsbMonitor.UsbControlBlock block;
        synchronized (this) {
            block = ctrlBlock;
            ctrlBlock = null;
        }
        if (block != null) {
            UsbDeviceConnection connection = block.getConnection();
            if (connection != null && videoInterface != null) {
                connection.releaseInterface(videoInterface);
            }
            block.close();
        }
        previewDisplay = null;
        eventCallback = null;
        debugCallback = null;
    }

    /** Closes a camera whose device is gone, without reporting. */
    public void silenceClose() {
        destroy();
    }

    @Override
    public String toString() {
        UsbDevice device = getDevice();
        return "UVCCamera{" + (device == null ? "closed" : device.getDeviceName()) + ", " + width + "x" + height + "}";
    }
}
