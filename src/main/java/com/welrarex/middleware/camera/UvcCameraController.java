/*
 * Drives a USB Video Class camera through UsbMonitor device events. initContext creates the
 * monitor and start registers it; the listener then filters attached devices, requests permission,
 * and on connect opens a UVCCamera, picks a preview size and frame format, binds the surface and
 * starts preview. The camera field is shared state: it is set only after open succeeds, and it is
 * cleared by stop, by a failed format setup, or on disconnect, where a CloseThread closes the old
 * instance. After the first frame packet, a once-a-minute task restarts the preview if the frame
 * cache has gone stale.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.util.Log;
import android.view.Surface;

import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.usb.IDebugCallback;
import com.welrarex.usb.IEventCallback;
import com.welrarex.usb.Size;
import com.welrarex.usb.UVCCamera;
import com.welrarex.usb.UsbMonitor;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * UVC摄像头驱动类
 */

public class UvcCameraController extends CameraBase implements IEventCallback, IDebugCallback {

    /**
     * Used as the log tag in onAttach and as the message prefix in onConnect.
     */
    String tag = getClass().getSimpleName();
    /**
     * Holds the last value set while no camera was open; onConnect applies it once preview setup
     * succeeds.
     */
    public int brightness = 50;
    /**
     * Last state reported by onPermission; isRunning counts only 0 and 1 as running, so the
     * initial 2 reads as not running.
     */
    public int permissionState = 2;
    public int productId;
    public int vendorId;
    private UVCCamera camera;

    /**
     * Passing -1 for either id makes onAttach accept any video-class device instead of one exact
     * product and vendor pair.
     */
    public UvcCameraController(int productId, int vendorId, String otherInfo) {
        this.productId = productId;
        this.vendorId = vendorId;
    }

    public UsbDevice getDevice() {
        return camera == null ? null : camera.getDevice();
    }

    /**
     * Returns the listed size that exactly matches DEFAULT_WIDTH by DEFAULT_HEIGHT, or else the
     * one whose width plus height is closest to 1120. Ties keep the earlier entry because the
     * comparison is strict. An empty list yields a new Size carrying the defaults. For example, if
     * neither is the default, 800x600 scores 280 and 640x360 scores 120, so 640x360 is chosen.
     */
    private Size chooseBestPreviewSize(UVCCamera camera) {
        List<Size> sizeList = camera.getSupportedSizeList();
        logToCallback(sizeList.toString());
        if (sizeList.isEmpty()) {
            return new Size(0, 0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        } else {
            int minDiffer = Integer.MAX_VALUE;
            int minIndex = 0;
            for (int i = 0; i < sizeList.size(); i++) {
                Size size = sizeList.get(i);
                if (size.width == DEFAULT_WIDTH && size.height == DEFAULT_HEIGHT) {
                    return size;
                }
                int differ = Math.abs(size.width + size.height - 1120);
                if (differ < minDiffer) {
                    minDiffer = differ;
                    minIndex = i;
                }
            }
            return sizeList.get(minIndex);
        }
    }

    /**
     * Created by initContext and nulled by stop, so each start after a stop needs a fresh
     * initContext.
     */
    private UsbMonitor usbMonitor;

    /**
     * 以下是初始化代码
     */
    @Override
    public void initContext(Context context) {
        //此处获取usb摄像头的代码进行初始化
        usbMonitor = new UsbMonitor(context, deviceListener);
    }

    /**
     * Requires initContext to have run first, because usbMonitor is used here without a null
     * check.
     */
    @Override
    public void start() {
        usbMonitor.register();
    }

    /**
     * Levels outside the camera's min..max range, and any call while no camera is open, are
     * ignored.
     */
    @Override
    public void setZoom(int newLevel) {
        if (camera != null && newLevel >= camera.getMinZoom() && newLevel <= camera.getMaxZoom()) {
            camera.setZoom(newLevel);
        }
    }

    @Override
    public int getZoomLevel() {
        if (camera != null) {
            return camera.getZoom();
        } else {
            return 0;
        }
    }

    /**
     * Returns 0 while no camera is open, so callers then see a zoom range of 0..0.
     */
    @Override
    public int getMaxZoom() {
        if (camera != null) {
            return camera.getMaxZoom();
        } else {
            return 0;
        }
    }

    /**
     * Notified when permission is cancelled or when open fails; dropped when no preview format can
     * be set.
     */
    private CameraErrorListener errorListener;

    public void setErrorListener(CameraErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Callbacks from UsbMonitor that read and write the shared camera field.
     */
    private final UsbMonitor.OnDeviceConnectListener deviceListener = new UsbMonitor.OnDeviceConnectListener() {

        @Override
        public void onCancel(UsbDevice device) {
            // A cancelled permission request is reported through the error listener.
            logToCallback("onCancel");
            if (errorListener != null) {
                errorListener.onError();
            }

        }

        @Override
        public void onAttach(UsbDevice device) {
            Log.i(tag, "onAttach : " + device.toString());
            // When both ids were given, only that exact device goes on to a permission request;
            // otherwise any device passing isUvcDevice does.
            if (productId != -1 && vendorId != -1) {
                if (device.getProductId() != productId || device.getVendorId() != vendorId) {
                    return;
                }
            } else if (!isUvcDevice(device)) {
                return;
            }
            if (usbMonitor == null) {
                return;
            }
            usbMonitor.requestPermission(device);

        }

        @Override
        public void onPermission(int state) {
            permissionState = state;
            logToCallback("onPermission -> %d", state);
        }

        @Override
        public void onConnect(UsbDevice device, UsbMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
            logToCallback(String.format("%s onConnect {%s, %s, %s, %s, %s}", tag, device.getProductId(), device.getVendorId(), device.getDeviceId(), device.getDeviceClass(), device.getDeviceSubclass()));
            // These checks run in order: the device is not a video device, a camera is already
            // open, or the monitor was unregistered. Any of them ends the call without opening
            // anything.
            if (!isUvcDevice(device)) {
                logToCallback("no usb camera");
                return;
            } else if (camera != null) {
                logToCallback("mUVCCamera no null");
                return;
            }
            if (!usbMonitor.isRegistered()) {
                logToCallback("no Registered");
                return;
            }
            // The camera is opened into a local first, so the field stays null if open throws and
            // a later connect can try again.
            UVCCamera uvcCamera = new UVCCamera();
            try {
                uvcCamera.open(ctrlBlock);
                logToCallback("camera -> open");
            } catch (Exception e) {
                e.printStackTrace();
                logException(e);
                if (errorListener != null) {
                    errorListener.onError();
                }
                return;
            }
            camera = uvcCamera;
            camera.updateCameraParams();

            Size bestPreviewSize = chooseBestPreviewSize(camera);
            logToCallback("use preview size %d * %d", bestPreviewSize.width, bestPreviewSize.height);
            // The chosen size is handed to setPreviewSize, and the calls below read it back
            // through getPreviewWidth and getPreviewHeight.
            UvcCameraController.this.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
            try {
                // 1 = MJPEG, 0 = YUYV; -51 means the MJPEG request was refused
                int ret = camera.setPreviewSize(getPreviewWidth(), getPreviewHeight(), 1, 1.0F);
                logToCallback("setPreviewSize FRAME_FORMAT_MJPEG fail ret = " + ret);

                // Only the -51 result triggers the YUYV retry. A YUYV failure becomes an
                // IllegalArgumentException so that the catch below runs the teardown.
                if (ret == -51) {
                    ret = camera.setPreviewSize(getPreviewWidth(), getPreviewHeight(), 0, 1.0F);
                    if (ret != 0) {
                        throw new IllegalArgumentException("setPreviewSize FRAME_FORMAT_YUYV fail ret = " + ret);
                    }
                }
            } catch (IllegalArgumentException e) {
                // Tears down fully: the error listener is dropped and the monitor is unregistered.
                // No further device events arrive until start runs again.
                logException(e);
                camera.destroy();
                camera = null;
                errorListener = null;
                usbMonitor.unregister();
                return;
            }
            camera.setEventCallback(UvcCameraController.this);
            camera.setDebugCallback(UvcCameraController.this);
            // Rebinds the surface stored before the connect now that camera is set. A null surface
            // is therefore replaced by one built on the manager's texture.
            setPreviewSurface(surface, false);
            // With camera now set, setBrightness forwards the saved value to the device instead of
            // storing it.
            setBrightness(brightness);
            camera.startPreview();
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(true);
            }
        }

        @Override
        public void onDettach(UsbDevice device) {
            logToCallback("onDettach");
        }

        @Override
        public void onDisconnect(UsbDevice device, UsbMonitor.UsbControlBlock ctrlBlock) {
            logException(new Exception("onDisconnect"));

            // Only the device backing the current camera is closed. The field is cleared before
            // the thread starts, so other methods stop using that instance, while the thread keeps
            // its own reference.
            if (camera != null && device.equals(camera.getDevice())) {
                CloseThread closeThread = new CloseThread(UvcCameraController.this.camera);
                camera = null;
                closeThread.start();
            }
        }
    };
    /**
     * Created by the first CloseThread that runs. A close that cannot take the lock within 3
     * seconds does nothing.
     */
    private ReentrantLock closeLock;

    /**
     * Rejects a non-null surface that is not valid. Before replacing a surface this class made
     * itself (marked by previewDisabled), it releases that surface. With a camera open, null is
     * swapped for a surface on the manager's camera texture so the preview keeps a target; without
     * a camera, the argument is stored for onConnect to bind.
     */
    @Override
    public boolean setPreviewSurface(Surface newSurface, boolean shouldRecycle) {
        if (newSurface != null && !newSurface.isValid()) {
            logToCallback("surface invalid");
            return false;
        }
        if (surface != null && previewDisabled) {
            surface.release();
        }
        // The base class records the caller's argument before any null swap below.
        super.setPreviewSurface(newSurface, shouldRecycle);
        if (camera != null) {
            if (newSurface == null) {
                surface = new Surface(CameraManager.getInstance().getCameraSurfaceTexture());
                previewDisabled = true;
            } else {
                surface = newSurface;
            }
            camera.setPreviewDisplay(surface);
        } else {
            surface = newSurface;
        }
        return true;
    }

    /**
     * Notifies the change listener and then drops it, so later connects report to no one. It then
     * destroys the camera, releases a self-made surface and tears down the monitor.
     */
    @Override
    public void stop() {
        logToCallback("call close()");
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(false);
            cameraChangeListener = null;
        }
        if (camera != null) {
            // Synchronizes on the same monitor as CloseThread's constructor, which clears the same
            // future.
            synchronized (this) {
                ScheduledFuture f = camera.getCheckFuture();
                if (f != null) {
                    f.cancel(false);
                    camera.setCheckFuture(null);
                }
            }
            camera.destroy();
            if (previewDisabled) {
                surface.release();
            }
            camera = null;
        }
        if (usbMonitor != null) {
            usbMonitor.unregister();
            usbMonitor.destroy();
            usbMonitor = null;
        }

    }

    /**
     * Static, so the buffer is shared by all instances. It is sized from the preview size as
     * width*height*3/2, again whenever that size changes. For example, 640x480 gives 460800 bytes.
     * Callers get the same array back each time, overwritten on the next call.
     */
    private static byte[] frameBuffer;

    @Override
    public byte[] getFrame() {
        // With no camera open there is no frame; otherwise the shared buffer is refilled and
        // returned.
        if (camera == null) {
            return null;
        }
        if (frameBuffer == null || frameBuffer.length != getPreviewWidth() * getPreviewHeight() * 3 / 2) {
            frameBuffer = new byte[getPreviewWidth() * getPreviewHeight() * 3 / 2];
        }
        camera.getCache(frameBuffer);
        return frameBuffer;
    }

    @Override
    public boolean isRunning() {
        return permissionState == 0 || permissionState == 1;
    }

    public int getProductId() {
        return productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    /**
     * With a camera open, the value goes to the device and is not saved in the field.
     */
    @Override
    public void setBrightness(int brightness) {
        if (camera != null) {
            camera.setBrightness(brightness);
        } else {
            this.brightness = brightness;
        }
    }

    @Override
    public int getBrightness() {
        // Returns 0 with no camera, not the saved field value.
        if (camera != null) {
            return camera.getBrightness();
        }
        return 0;
    }

    /**
     * 以下是UVC回调函数
     */
    @Override
    public void onMaintain() {
    }

    @Override
    public void onDebug(int index) {
        logToCallback("onDebug " + index);
    }

    @Override
    public void onBadPacket() {
        logToCallback("bad packet");
    }

    /**
     * Scheduled by onFirstPack; it checks the frame cache for a stall.
     */
    private final Runnable cacheCheckTask = this::runCacheCheck;

    private void runCacheCheck() {
        restartIfStalled();
    }

    /**
     * Treats the preview as stalled when the last cache time is more than 500 ms from now in
     * either direction. For example, a cache time 2000 ms old gives a timeOut of 2000. It then
     * stops the preview, sleeps one second on the calling thread, rebinds the surface and starts
     * the preview again.
     */
    public void restartIfStalled() {
        if (camera != null) {
            long cacheTime = camera.getCacheTime();
            long timeOut = Math.abs(cacheTime - System.currentTimeMillis());
            if (timeOut > 500) {
                logToCallback("%d %d 重新打开摄像头", System.currentTimeMillis(), cacheTime);
                camera.stopPreview();
                ThreadPoolExecutorUtils.sleep(1000);
                // The caller's surface again, or null for a new surface of this class's own.
                setPreviewSurface(getPreviewSurface(), false);
                camera.startPreview();
            }
        }
    }

    @Override
    public void onFirstPack() {
        // First runs after one minute and then every minute after. The future is stored on the
        // camera so that stop and CloseThread can cancel it.
        ScheduledFuture f = ThreadPoolExecutorUtils.scheduleAtFixedRate(cacheCheckTask, 1, 1, TimeUnit.MINUTES);
        camera.setCheckFuture(f);
        Log.e("DDDD", " " + camera.getCacheTime());
        logToCallback("Camera onFirstPack");
    }

    /**
     * Closes a detached camera on a thread of its own. The constructor cancels the stall check at
     * once, on the caller's thread, before the thread starts.
     */
    private class CloseThread extends Thread {

        private final UVCCamera camera;

        private CloseThread(UVCCamera camera) {
            this.camera = camera;

            synchronized (UvcCameraController.this) {
                ScheduledFuture f = camera.getCheckFuture();
                if (f != null) {
                    f.cancel(false);
                    camera.setCheckFuture(null);
                }
            }
        }

        @Override
        public void run() {
            if (closeLock == null) {
                closeLock = new ReentrantLock();
            }
            try {
                // Waits at most 3 seconds for any other close to finish; on timeout this close is
                // skipped.
                if (closeLock.tryLock(3, TimeUnit.SECONDS)) {
                    if (camera != null) {
                        //处理断开连接的问题
                        if (cameraChangeListener != null) {
                            cameraChangeListener.onCameraChange(false);
                        }
                        // The change listener is told first, so it learns the camera is gone
                        // before the close begins.
                        camera.silenceClose();
                        logToCallback("onDisconnect -> close %s", camera.toString());
                    }
                    closeLock.unlock();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A device counts as video if its own class is USB video, or if its class differs but any of
     * its interfaces is video. Null gives false.
     */
    public static boolean isUvcDevice(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return false;
        }
        if (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) {
            return true;
        }
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }
}
