/*
 * Manages USB video-class cameras on Android. A detection helper reports attached and detached
 * devices. Each device gets a CameraWrapper, stored in mCameraMap under its USB device id, that
 * holds its own CameraHelper and state, and connect, preview, disconnect and capture work is
 * posted to one background HandlerThread. Connection completes through the helper's state
 * callbacks, which require the camera to report supported sizes, pick a preview size and then
 * notify registered listeners. Preview frames arrive as NV21 bytes through a frame callback that
 * feeds an optional per-frame consumer and a one-shot capture slot, which takePicture fills before
 * NV21Utils turns the frame into a Bitmap written as JPEG. Most public calls only validate and
 * enqueue, so their boolean result means the request was queued, outcomes arrive later through
 * UVCCameraListener or CaptureDataCallback, and release must be the last call.
 */
package com.dratanor.cordova;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.herohan.uvcapp.CameraHelper;
import com.herohan.uvcapp.ICameraHelper;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCParam;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * UVC摄像头管理器
 * 负责USB摄像头的检测、连接、预览、帧回调和拍照
 */
public class UVCCameraManager {
    private static final String TAG = "UVCCameraManager";

    private Context mContext;
    /**
     * Every known camera, keyed by the decimal string of UsbDevice.getDeviceId(). Entries stay
     * after disconnectCamera and leave only through removeDevice, the per-device onDetach, or
     * release.
     */
    private final ConcurrentHashMap<String, CameraWrapper> mCameraMap = new ConcurrentHashMap<>();
    /**
     * Copy-on-write so the notify methods can iterate while listeners are added or removed from
     * other threads; each notification walks a snapshot of the list.
     */
    private final List<UVCCameraListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Runs all asynchronous camera work on mHandlerThread. It is null if the looper could not be
     * obtained and after release, and each public method that posts work checks it for null first.
     */
    private Handler mAsyncHandler;
    private HandlerThread mHandlerThread;

    // 默认分辨率
    private static final int DEFAULT_WIDTH = 640;
    /**
     * Fallback size given to frame and capture callbacks when no preview size has been chosen, and
     * the size recorded when resolution selection fails.
     */
    private static final int DEFAULT_HEIGHT = 480;

    // 回调接口定义
    public interface UVCCameraListener {
        /**
         * Fired once the camera has opened, listed at least one supported size and had a preview
         * size chosen, so previewSize is already set.
         */
        void onCameraConnected(CameraInfo cameraInfo);
        /**
         * Fired from the detach, cancel, camera-close, removeDevice and disconnectCamera paths,
         * each after isConnected has been cleared.
         */
        void onCameraDisconnected(CameraInfo cameraInfo);
        /**
         * Carries a readable message; for preview failures startPreview derives it from the
         * exception text.
         */
        void onCameraError(CameraInfo cameraInfo, String error);
        /**
         * Fired after the background work in startPreview has attached the surface, started the
         * stream and waited 50 ms.
         */
        void onPreviewStarted(CameraInfo cameraInfo);
        /**
         * Fired from stopPreviewInternal, so both stopPreview and disconnectCamera with a running
         * preview raise it.
         */
        void onPreviewStopped(CameraInfo cameraInfo);
    }

    // 数据类
    public static class CameraInfo {
        /**
         * Map key and the camera id every public method takes; the decimal form of
         * UsbDevice.getDeviceId().
         */
        public String deviceId;
        public UsbDevice usbDevice;
        /**
         * Device path from UsbDevice.getDeviceName(); within this class it only appears in logs
         * and checkCaptureStatus.
         */
        public String deviceName;
        /**
         * Set true only in onCameraOpen after the size check passes, and cleared by the close,
         * detach, cancel, removeDevice and disconnect paths. Most operations refuse to run while
         * it is false.
         */
        public boolean isConnected;
        /**
         * Size last applied to the helper by setPreviewSize or selectBestSupportedResolution (or
         * 640x480 when selection fails); null until then, in which case frames are reported as
         * 640x480.
         */
        public SimpleSize previewSize;

        /**
         * The device must be non-null because its id and name are read here; every new CameraInfo
         * starts disconnected with no preview size.
         */
        public CameraInfo(UsbDevice device) {
            this.usbDevice = device;
            // 使用设备ID作为唯一标识
            this.deviceId = String.valueOf(device.getDeviceId());
            this.deviceName = device.getDeviceName();
            this.isConnected = false;
        }
    }

    /**
     * Immutable width/height pair handed to callers in place of the library Size type.
     */
    public static class SimpleSize {
        public final int width;
        public final int height;

        public SimpleSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            // Formats as width x height, for example 640x480.
            return width + "x" + height;
        }
    }

    // 内部类
    static class CameraWrapper {
        CameraInfo cameraInfo;
        /**
         * Each wrapper owns its own CameraHelper, created together with the wrapper, which drives
         * the open, preview and frame delivery for that one device.
         */
        ICameraHelper cameraHelper;
        /**
         * Set on the handler thread only after the helper's startPreview returned without
         * throwing; captureFrame requires it.
         */
        boolean isPreviewStarted = false;
        /**
         * Surface passed to startPreview, kept so stopPreviewInternal can detach it from the
         * helper.
         */
        Surface previewSurface;
        /**
         * Per-frame consumer, read afresh on every frame. A non-null value also shows that the
         * helper frame callback is installed, which is why startPreview and captureFrame install
         * an empty one when it is null.
         */
        FrameDataCallback frameCallback;
        /**
         * captureCallback and isCapturing form a one-shot capture slot: captureFrame fills both,
         * and the next frame, an exception while handling a frame, or the 5 s timeout empties both
         * before calling back.
         */
        CaptureDataCallback captureCallback;  // 拍照回调
        boolean isCapturing = false;          // 是否正在拍照

        CameraWrapper(CameraInfo cameraInfo) {
            this.cameraInfo = cameraInfo;
            this.cameraHelper = new CameraHelper();
        }
    }

    /**
     * Throws IllegalArgumentException on a null context; otherwise starts the background thread at
     * once, so isInitialized is true after construction unless no looper was obtained.
     */
    public UVCCameraManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        // Stores the application context, not the passed one, so the manager does not keep an
        // Activity alive.
        this.mContext = context.getApplicationContext();
        initializeThread();
    }

    /**
     * True while the handler exists and its thread runs. After release it stays false, since only
     * the constructor starts the thread.
     */
    public boolean isInitialized() {
        return mAsyncHandler != null && mHandlerThread != null && mHandlerThread.isAlive();
    }

    private void initializeThread() {
        // The guard makes a repeat call a no-op while a thread exists.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread(TAG);
            // getLooper below blocks until the started thread has prepared its looper, and returns
            // null only if that thread is no longer alive.
            mHandlerThread.start();
            
            // 确保Handler Thread正确启动
            if (mHandlerThread.getLooper() != null) {
                mAsyncHandler = new Handler(mHandlerThread.getLooper());
            } else {
                Log.e(TAG, "Failed to get looper from handler thread");
            }
        }
    }

    public void addListener(UVCCameraListener listener) {
        // Null and duplicate listeners are ignored, so a listener registered twice still gets each
        // event once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(UVCCameraListener listener) {
        // Removing a listener that was never registered, or null, changes nothing.
        mListeners.remove(listener);
    }

    /**
     * Builds a new list holding the live CameraInfo objects whose isConnected is true. The objects
     * are shared, not copied, so later state changes show through them.
     */
    public List<CameraInfo> getConnectedCameras() {
        List<CameraInfo> connectedCameras = new ArrayList<>();
        for (CameraWrapper wrapper : mCameraMap.values()) {
            if (wrapper.cameraInfo.isConnected) {
                connectedCameras.add(wrapper.cameraInfo);
            }
        }
        return connectedCameras;
    }

    /**
     * Like getConnectedCameras but without the filter, so it also returns cameras still
     * connecting, those whose open failed, and those disconnected without detaching.
     */
    public List<CameraInfo> getAllCameras() {
        List<CameraInfo> allCameras = new ArrayList<>();
        for (CameraWrapper wrapper : mCameraMap.values()) {
            allCameras.add(wrapper.cameraInfo);
        }
        return allCameras;
    }

    /**
     * 开始扫描USB摄像头设备
     */
    public void startCameraDetection() {
        // The posted work builds a short-lived CameraHelper whose state callback acts as the
        // device watcher. Its attach and detach events drive addNewDevice and removeDevice, cancel
        // is only logged, and the other events are ignored.
        Log.d(TAG, "开始扫描USB摄像头设备");

        // With no handler, detection cannot be scheduled; this only logs, and callers get no
        // signal.
        if (mAsyncHandler == null) {
            Log.e(TAG, "AsyncHandler is null, cannot start camera detection");
            return;
        }

        mAsyncHandler.post(() -> {
            try {
                // 使用CameraHelper扫描设备
                CameraHelper tempHelper = new CameraHelper();
                tempHelper.setStateCallback(new ICameraHelper.StateCallback() {
                    @Override
                    public void onAttach(UsbDevice device) {
                        Log.d(TAG, "检测到USB设备: " + device.getDeviceName());
                        // Attach registers the device and starts connecting it; a device already
                        // known is ignored by addNewDevice.
                        addNewDevice(device);
                    }

                    @Override
                    public void onDeviceOpen(UsbDevice device, boolean isFirstOpen) {
                        // 不在扫描阶段处理
                    }

                    @Override
                    public void onCameraOpen(UsbDevice device) {
                        // 不在扫描阶段处理
                    }

                    @Override
                    public void onCameraClose(UsbDevice device) {
                        // 不在扫描阶段处理
                    }

                    @Override
                    public void onDeviceClose(UsbDevice device) {
                        // 不在扫描阶段处理
                    }

                    @Override
                    public void onDetach(UsbDevice device) {
                        Log.d(TAG, "USB设备断开: " + device.getDeviceName());
                        // Detach forgets the device and notifies listeners if it was known.
                        removeDevice(device);
                    }

                    @Override
                    public void onCancel(UsbDevice device) {
                        Log.d(TAG, "USB设备取消: " + device.getDeviceName());
                    }
                });
            } catch (Exception e) {
                // Failures while setting up the watcher are only logged; listeners are not told.
                Log.e(TAG, "Failed to start camera detection", e);
            }
        });
    }

    /**
     * 添加新设备
     */
    final void addNewDevice(UsbDevice device) {
        // Same key form as CameraInfo.deviceId, so the map key matches the id the new CameraInfo
        // will carry.
        String deviceId = String.valueOf(device.getDeviceId());
        // A device already in the map is left untouched, so repeated attach events neither replace
        // its wrapper nor open it again.
        if (!mCameraMap.containsKey(deviceId)) {
            CameraInfo cameraInfo = new CameraInfo(device);
            CameraWrapper wrapper = new CameraWrapper(cameraInfo);
            mCameraMap.put(deviceId, wrapper);

            Log.d(TAG, "添加新设备: " + device.getDeviceName() + ", ID: " + deviceId);

            // 连接摄像头
            connectCamera(deviceId);
        }
    }

    /**
     * 移除设备
     */
    final void removeDevice(UsbDevice device) {
        String deviceId = String.valueOf(device.getDeviceId());
        // remove returns null for an unknown device, in which case nothing is notified.
        CameraWrapper wrapper = mCameraMap.remove(deviceId);
        if (wrapper != null) {
            // The wrapper is already out of the map, but its CameraInfo is marked disconnected
            // before listeners receive it.
            wrapper.cameraInfo.isConnected = false;
            notifyDisconnected(wrapper.cameraInfo);
            Log.d(TAG, "移除设备: " + device.getDeviceName() + ", ID: " + deviceId);
        }
    }

    /**
     * 检查摄像头是否已连接
     */
    public boolean isCameraConnected(String cameraId) {
        // Null or empty ids count as not connected instead of failing a map lookup.
        if (cameraId == null || cameraId.isEmpty()) {
            return false;
        }
        
        CameraWrapper wrapper = mCameraMap.get(cameraId);
        return wrapper != null && wrapper.cameraInfo.isConnected;
    }

    /**
     * 检查分辨率是否受支持
     */
    public boolean isResolutionSupported(String cameraId, int width, int height) {
        if (cameraId == null || cameraId.isEmpty()) {
            Log.w(TAG, "Invalid camera ID for resolution check");
            return false;
        }
        
        CameraWrapper wrapper = mCameraMap.get(cameraId);
        if (wrapper == null || wrapper.cameraHelper == null) {
            Log.w(TAG, "Camera or cameraHelper not found for resolution check: " + cameraId);
            return false;
        }
        
        // A wrapper can exist before or after a connection, so connectivity is checked separately
        // from presence.
        if (!wrapper.cameraInfo.isConnected) {
            Log.w(TAG, "Camera not connected for resolution check: " + cameraId);
            return false;
        }
        
        try {
            // Exact width and height match only. A camera listing 1280x960 and 640x480 reports
            // 1280x720 as unsupported, although setPreviewSize would fall back to the nearest size
            // for it.
            List<Size> supportedSizes = wrapper.cameraHelper.getSupportedSizeList();
            if (supportedSizes == null || supportedSizes.isEmpty()) {
                Log.w(TAG, "No supported resolutions found for camera: " + cameraId);
                return false;
            }
            
            for (Size size : supportedSizes) {
                if (size.width == width && size.height == height) {
                    Log.d(TAG, "✓ 分辨率 " + width + "x" + height + " 被支持");
                    return true;
                }
            }
            
            Log.d(TAG, "✗ 分辨率 " + width + "x" + height + " 不被支持");
            return false;
            
        } catch (Exception e) {
            // Any helper exception is reported as unsupported.
            Log.e(TAG, "Error checking resolution support for camera: " + cameraId, e);
            return false;
        }
    }

    /**
     * 获取支持的分辨率列表
     */
    public List<SimpleSize> getSupportedResolutions(String cameraId) {
        if (cameraId == null || cameraId.isEmpty()) {
            Log.w(TAG, "Invalid camera ID for getting supported resolutions");
            return null;
        }
        
        CameraWrapper wrapper = mCameraMap.get(cameraId);
        if (wrapper == null || wrapper.cameraHelper == null) {
            Log.w(TAG, "Camera or cameraHelper not found for getting supported resolutions: " + cameraId);
            return null;
        }
        
        if (!wrapper.cameraInfo.isConnected) {
            Log.w(TAG, "Camera not connected for getting supported resolutions: " + cameraId);
            return null;
        }
        
        try {
            // Unlike getSupportedSizes, this keeps the helper's order, offers no fallback sizes,
            // and answers every failure with null, so callers must check for null.
            List<Size> supportedSizes = wrapper.cameraHelper.getSupportedSizeList();
            if (supportedSizes == null || supportedSizes.isEmpty()) {
                Log.w(TAG, "No supported resolutions found for camera: " + cameraId);
                return null;
            }
            
            List<SimpleSize> simpleSizes = new ArrayList<>();
            for (Size size : supportedSizes) {
                simpleSizes.add(new SimpleSize(size.width, size.height));
            }
            
            Log.d(TAG, "Found " + simpleSizes.size() + " supported resolutions for camera: " + cameraId);
            return simpleSizes;
            
        } catch (Exception e) {
            Log.e(TAG, "Error getting supported resolutions for camera: " + cameraId, e);
            return null;
        }
    }

    /**
     * 连接摄像头
     */
    public boolean connectCamera(String cameraId) {
        // 输入验证
        if (cameraId == null || cameraId.isEmpty()) {
            Log.w(TAG, "Invalid camera ID");
            return false;
        }

        CameraWrapper wrapper = mCameraMap.get(cameraId);
        if (wrapper == null) {
            Log.w(TAG, "Camera not found: " + cameraId);
            return false;
        }

        // A camera already connected returns true without being opened again.
        if (wrapper.cameraInfo.isConnected) {
            Log.d(TAG, "Camera already connected: " + cameraId);
            return true;
        }

        if (mAsyncHandler == null) {
            Log.e(TAG, "AsyncHandler is null, cannot connect camera");
            return false;
        }

        // Only starts the open sequence. selectDevice leads to onDeviceOpen, which opens the
        // camera, and onCameraOpen then checks sizes and fires onCameraConnected; failures arrive
        // as onCameraError.
        mAsyncHandler.post(() -> {
            try {
                if (wrapper.cameraHelper != null && wrapper.cameraInfo.usbDevice != null) {
                    // 设置状态回调
                    wrapper.cameraHelper.setStateCallback(createStateCallback(wrapper));
                    
                    // 选择设备
                    wrapper.cameraHelper.selectDevice(wrapper.cameraInfo.usbDevice);
                } else {
                    Log.e(TAG, "CameraHelper or UsbDevice is null for camera: " + cameraId);
                    notifyError(wrapper.cameraInfo, "摄像头初始化失败");
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to connect camera: " + cameraId, e);
                notifyError(wrapper.cameraInfo, "连接失败: " + e.getMessage());
            }
        });

        // True means the request was queued, not that the camera is connected.
        return true;
    }

    /**
     * 断开摄像头连接
     */
    public void disconnectCamera(String cameraId) {
        if (cameraId == null || cameraId.isEmpty()) {
            Log.w(TAG, "Invalid camera ID for disconnect");
            return;
        }
        
        CameraWrapper wrapper = mCameraMap.get(cameraId);
        if (wrapper == null) {
            Log.w(TAG, "Camera not found for disconnect: " + cameraId);
            return;
        }
        
        if (mAsyncHandler == null) {
            Log.e(TAG, "AsyncHandler is null, cannot disconnect camera");
            return;
        }
        
        // In the queued work, preview is stopped before the camera is closed, so the surface is
        // detached and onPreviewStopped fires first.
        mAsyncHandler.post(() -> {
            try {
                if (wrapper.isPreviewStarted) {
                    stopPreviewInternal(wrapper);
                }
                
                if (wrapper.cameraHelper != null) {
                    wrapper.cameraHelper.closeCamera();
                }
                
                // The entry stays in mCameraMap, so the id still resolves and connectCamera can be
                // called on it again.
                wrapper.cameraInfo.isConnected = false;
                notifyDisconnected(wrapper.cameraInfo);
                
            } catch (Exception e) {
                // Failures here are only logged; no listener is told.
                Log.e(TAG, "Failed to disconnect camera: " + cameraId, e);
            }
        });
    }

    /**
     * 内部停止预览方法
     */
    private void stopPreviewInternal(CameraWrapper wrapper) {
        try {
            if (wrapper.cameraHelper != null) {
                // The stream is stopped before its surface is removed, and previewSurface is
                // cleared so the next startPreview supplies a fresh one.
                wrapper.cameraHelper.stopPreview();
                
                if (wrapper.previewSurface != null) {
                    wrapper.cameraHelper.removeSurface(wrapper.previewSurface);
                    wrapper.previewSurface = null;
                }
            }
            
            // Marked stopped and announced even when there is no helper.
            wrapper.isPreviewStarted = false;
            notifyPreviewStopped(wrapper.cameraInfo);
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop preview internally", e);
        }
    }

    /**
     * 开始预览
     */
    public boolean startPreview(String cameraId, Surface surface) {
        // 输入验证
        if (cameraId == null || cameraId.isEmpty()) {
            Log.w(TAG, "Invalid camera ID for preview");
            return false;
        }
        
        // A null surface is reported to listeners as an error as well as returning false, so code
        // watching onCameraError also sees it.
        if (surface == null) {
            Log.w(TAG, "Surface为空，无法启动预览 - 可能是预览视图创建失败");
            // 通知用户预览失败
            CameraWrapper wrapper = mCameraMap.get(cameraId);
            if (wrapper != null) {
                notifyError(wrapper.cameraInfo, "Surface为空，无法启动预览 - 可能是预览视图创建失败");
            }
            return false;
        }

        CameraWrapper wrapper = mCameraMap.get(cameraId);
        if (wrapper == null) {
            Log.w(TAG, "Camera not found: " + cameraId);
            return false;
        }

        if (!wrapper.cameraInfo.isConnected) {
            Log.w(TAG, "Camera not connected: " + cameraId);
            return false;
        }

        // A second call while the preview runs returns true without touching the new surface.
        if (wrapper.isPreviewStarted) {
            Log.d(TAG, "Preview already started: " + cameraId);
            return true;
        }

        if (mAsyncHandler == null) {
            Log.e(TAG, "AsyncHandler is null, cannot start preview");
            return false;
        }

        // Kept on the wrapper so stopPreviewInternal can later remove it from the helper.
        wrapper.previewSurface = surface;

        // All helper calls happen on the handler thread. The method returns true once this work is
        // queued, and the result arrives as onPreviewStarted or onCameraError.
        mAsyncHandler.post(() -> {
            try {
                if (wrapper.cameraHelper != null) {
                    Log.d(TAG, "📹 开始启动预览流: " + cameraId);
                    
                    // 检查当前预览尺寸
                    SimpleSize previewSize = wrapper.cameraInfo.previewSize;
                    if (previewSize != null) {
                        Log.d(TAG, "当前预览尺寸: " + previewSize.width + "x" + previewSize.height);
                    }
                    
                    // 添加预览surface
                    Log.d(TAG, "1. 添加Surface到CameraHelper");
                    wrapper.cameraHelper.addSurface(surface, false);
                    
                    // 开始预览
                    Log.d(TAG, "2. 尝试启动预览流...");
                    long startTime = System.currentTimeMillis();
                    wrapper.cameraHelper.startPreview();
                    
                    // 等待一小段时间确保预览启动，被中断时继续
                    try {
                        // A fixed 50 ms pause comes before the preview is declared started; an
                        // interrupt ends it early and is swallowed.
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {
                    }
                    
                    long elapsed = System.currentTimeMillis() - startTime;
                    Log.d(TAG, "✅ 预览流启动成功！耗时: " + elapsed + "ms");
                    
                    // Reached only if startPreview returned without throwing; any exception leaves
                    // the flag false.
                    wrapper.isPreviewStarted = true;
                    
                    // 设置帧回调
                    if (wrapper.frameCallback == null) {
                        // An empty frame consumer is installed so the helper frame callback exists
                        // before any captureFrame call, which relies on frames arriving.
                        Log.d(TAG, "3. 设置帧回调");
                        setFrameCallback(cameraId, new FrameDataCallback() {
                            @Override
                            public void onFrameData(byte[] data, int width, int height, String cameraId) {
                                // 空实现，仅用于启用帧数据
                            }
                        });
                    }
                    
                    Log.d(TAG, "🎉 预览启动完全成功: " + cameraId);
                    notifyPreviewStarted(wrapper.cameraInfo);
                } else {
                    Log.e(TAG, "❌ CameraHelper为空，无法启动预览");
                    notifyError(wrapper.cameraInfo, "摄像头未初始化 - CameraHelper为空");
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ 启动预览时发生异常: " + cameraId, e);
                
                // 更精准的错误分析
                String errorMsg;
                // The exception text selects the message, checked in this order. A message such as
                // "device busy" gets the busy text rather than the device text, and one containing
                // both "permission" and "device" gets the permission text.
                String exceptionMessage = e.getMessage();
                if (exceptionMessage != null) {
                    // 检查分辨率模式错误 (错误码-51)
                    if (exceptionMessage.contains("Invalid mode") || exceptionMessage.contains("-51")) {
                        // 动态获取当前分辨率
                        String currentSize = "未知";
                        // The current size comes from the stored previewSize, or a placeholder
                        // when none is set.
                        if (wrapper.cameraInfo.previewSize != null) {
                            currentSize = wrapper.cameraInfo.previewSize.width + "x" + wrapper.cameraInfo.previewSize.height;
                        }
                        
                        // 动态获取支持的分辨率列表
                        StringBuilder supportedSizes = new StringBuilder();
                        try {
                            List<Size> sizes = wrapper.cameraHelper.getSupportedSizeList();
                            if (sizes != null && !sizes.isEmpty()) {
                                supportedSizes.append("支持的分辨率: ");
                                // At most five sizes are listed, with a trailing marker when more
                                // exist; with eight sizes the message shows the first five.
                                for (int i = 0; i < Math.min(sizes.size(), 5); i++) { // 最多显示5个
                                    Size size = sizes.get(i);
                                    if (i > 0) supportedSizes.append(", ");
                                    supportedSizes.append(size.width).append("x").append(size.height);
                                }
                                if (sizes.size() > 5) {
                                    supportedSizes.append("等");
                                }
                            } else {
                                supportedSizes.append("无法获取支持的分辨率列表");
                            }
                        } catch (Exception listException) {
                            supportedSizes.append("获取分辨率列表时出错");
                        }
                        
                        errorMsg = String.format("分辨率模式不兼容 (当前: %s) - %s", currentSize, supportedSizes.toString());
                        Log.w(TAG, "🔧 建议解决方案: 重新连接摄像头或尝试使用selectBestSupportedResolution方法自动选择分辨率");
                    } else if (exceptionMessage.contains("busy") || exceptionMessage.contains("occupied")) {
                        errorMsg = "摄像头设备忙碌 - 可能被其他应用占用，请关闭其他使用摄像头的应用";
                    } else if (exceptionMessage.contains("permission")) {
                        errorMsg = "摄像头权限不足 - 请检查USB权限设置";
                    } else if (exceptionMessage.contains("device")) {
                        errorMsg = "摄像头设备错误 - " + exceptionMessage;
                    } else if (exceptionMessage.contains("streaming")) {
                        errorMsg = "视频流启动失败 - " + exceptionMessage;
                    } else {
                        errorMsg = "预览启动失败: " + exceptionMessage;
                    }
                } else {
                    errorMsg = "预览启动失败";
                }
                
                Log.e(TAG, "详细错误信息: " + errorMsg);
                // Listeners receive the mapped message before any resolution change below.
                notifyError(wrapper.cameraInfo, errorMsg);
                
                // 如果是分辨率不兼容，尝试重新选择分辨率
                if (exceptionMessage != null && (exceptionMessage.contains("Invalid mode") || exceptionMessage.contains("-51"))) {
                    Log.d(TAG, "🔄 检测到分辨率错误，尝试重新选择合适的分辨率...");
                    try {
                        selectBestSupportedResolution(wrapper);
                        Log.d(TAG, "✅ 分辨率已重新选择，请重试启动预览");
                    } catch (Exception resolutionError) {
                        Log.e(TAG, "❌ 重新选择分辨率失败", resolutionError);
                    }
                }
                
                wrapper.isPreviewStarted = false;
            }
        });

        return true;
    }

    /**
     * 停止预览
     */
    public void stopPreview(String cameraId) {
        if (cameraId == null || cameraId.isEmpty()) {
            Log.w(TAG, "Invalid camera ID for stop preview");
            return;
        }
        
        CameraWrapper wrapper = mCameraMap.get(cameraId);
        if (wrapper == null) {
            Log.w(TAG, "Camera not found for stop preview: " + cameraId);
            return;
        }
        
        // The flag is read on the caller's thread, so a stop issued before the queued start work
        // has run finds it false and is ignored.
        if (!wrapper.isPreviewStarted) {
            Log.d(TAG, "Preview not started for camera: " + cameraId);
            return;
        }
        
        if (mAsyncHandler == null) {
            Log.e(TAG, "AsyncHandler is null, cannot stop preview");
            return;
        }
        
        mAsyncHandler.post(() -> stopPreviewInternal(wrapper));
    }

    /**
     * 设置帧回调
     */
    public void setFrameCallback(String cameraId, FrameDataCallback callback) {
        if (cameraId == null || cameraId.isEmpty()) {
            Log.w(TAG, "Invalid camera ID for frame callback");
            return;
        }
        
        CameraWrapper wrapper = mCameraMap.get(cameraId);
        if (wrapper == null) {
            Log.w(TAG, "Camera not found for frame callback: " + cameraId);
            return;
        }
        
        if (wrapper.cameraHelper == null) {
            Log.w(TAG, "CameraHelper is null, cannot set frame callback");
            return;
        }
        
        try {
            // The helper callback reads wrapper.frameCallback on every frame rather than capturing
            // the argument, so the consumer stored most recently is the one called.
            wrapper.frameCallback = callback;
            
            if (callback != null) {
                // 设置原始帧回调
                wrapper.cameraHelper.setFrameCallback(new IFrameCallback() {
                    @Override
                    public void onFrame(ByteBuffer frame) {
                        if (frame != null) {
                            try {
                                // The buffer's remaining bytes are copied into a fresh array that
                                // stays valid after the callback returns. A 640x480 NV21 frame
                                // takes 460800 bytes (307200 luma plus 153600 chroma).
                                byte[] nv21Bytes = new byte[frame.remaining()];
                                frame.get(nv21Bytes);
                                
                                // 获取预览尺寸
                                int width = wrapper.cameraInfo.previewSize != null ? 
                                           wrapper.cameraInfo.previewSize.width : DEFAULT_WIDTH;
                                // Dimensions come from the stored preview size, not from the
                                // buffer, so they only describe the data while previewSize matches
                                // what the helper streams.
                                int height = wrapper.cameraInfo.previewSize != null ? 
                                            wrapper.cameraInfo.previewSize.height : DEFAULT_HEIGHT;
                                
                                // 检查是否在拍照模式
                                if (wrapper.isCapturing && wrapper.captureCallback != null) {
                                    // A pending capture is served first and only once. The slot is
                                    // emptied before calling back, so the later timeout finds
                                    // isCapturing false and does nothing.
                                    Log.d(TAG, "Processing capture frame for camera: " + cameraId);
                                    
                                    // 重置拍照状态
                                    wrapper.isCapturing = false;
                                    CaptureDataCallback captureCallback = wrapper.captureCallback;
                                    wrapper.captureCallback = null;
                                    
                                    // 调用拍照回调，传递帧数据的副本
                                    byte[] captureData = new byte[nv21Bytes.length];
                                    // The capture gets its own copy, so the frame consumer called
                                    // next may keep or change nv21Bytes without affecting the
                                    // captured picture.
                                    System.arraycopy(nv21Bytes, 0, captureData, 0, nv21Bytes.length);
                                    captureCallback.onCaptureData(captureData, width, height, cameraId);
                                }
                                
                                // 调用普通帧回调
                                if (wrapper.frameCallback != null) {
                                    wrapper.frameCallback.onFrameData(nv21Bytes, width, height, cameraId);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error processing frame data for camera: " + cameraId, e);
                                
                                // 如果正在拍照且发生异常，重置拍照状态
                                if (wrapper.isCapturing && wrapper.captureCallback != null) {
                                    // An exception from either callback also ends a pending
                                    // capture with onCaptureError, so the caller does not wait for
                                    // the timeout. If the capture callback itself threw, the slot
                                    // is already empty and nothing more is reported.
                                    Log.w(TAG, "Resetting capture state due to error for camera: " + cameraId);
                                    wrapper.isCapturing = false;
                                    CaptureDataCallback captureCallback = wrapper.captureCallback;
                                    wrapper.captureCallback = null;
                                    captureCallback.onCaptureError("数据处理失败: " + e.getMessage(), cameraId);
                                }
                            }
                        } else if (wrapper.isCapturing) {
                            // A null frame leaves a pending capture waiting for a later frame or
                            // for the timeout.
                            Log.w(TAG, "Received null frame while capturing for camera: " + cameraId);
                        }
                    }
                }, 3);
            } else {
                // 清除帧回调
                wrapper.cameraHelper.setFrameCallback(null, 3);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set frame callback for camera: " + cameraId, e);
        }
    }

    /**
     * 获取支持的分辨率列表
     */
    public List<SimpleSize> getSupportedSizes(String cameraId) {
        Log.d(TAG, "获取支持的分辨率: " + cameraId);
        
        // cameraId must not be null, because ConcurrentHashMap.get throws NullPointerException for
        // a null key; other lookup failures give an empty list.
        CameraWrapper wrapper = mCameraMap.get(cameraId);
        if (wrapper == null) {
            Log.w(TAG, "摄像头未找到: " + cameraId);
            return new ArrayList<>();
        }
        
        if (!wrapper.cameraInfo.isConnected) {
            Log.w(TAG, "摄像头未连接: " + cameraId);
            return new ArrayList<>();
        }
        
        if (wrapper.cameraHelper == null) {
            Log.w(TAG, "CameraHelper为空: " + cameraId);
            return new ArrayList<>();
        }
        
        try {
            List<Size> supportedSizes = wrapper.cameraHelper.getSupportedSizeList();
            List<SimpleSize> simpleSizes = new ArrayList<>();
            
            Log.d(TAG, "原始支持分辨率数量: " + (supportedSizes != null ? supportedSizes.size() : 0));
            
            if (supportedSizes != null && !supportedSizes.isEmpty()) {
                // The list is sorted by pixel area, smallest first, so 800x600 (480000) comes
                // before 1280x720 (921600). Equal areas keep the helper's order because List.sort
                // is stable.
                for (Size size : supportedSizes) {
                    simpleSizes.add(new SimpleSize(size.width, size.height));
                    Log.d(TAG, "支持的分辨率: " + size.width + "x" + size.height);
                }
                
                // 按面积排序（从小到大）
                simpleSizes.sort((a, b) -> Integer.compare(a.width * a.height, b.width * b.height));
                Log.d(TAG, "总共找到 " + simpleSizes.size() + " 个支持的分辨率");
            } else {
                Log.w(TAG, "未获取到支持的分辨率列表");
                // 提供一些默认分辨率作为回退
                Log.d(TAG, "提供默认回退分辨率");
                // When the helper lists no sizes, three common sizes are offered anyway; they are
                // not checked against the camera.
                simpleSizes.add(new SimpleSize(160, 120));
                simpleSizes.add(new SimpleSize(320, 240));
                simpleSizes.add(new SimpleSize(640, 480));
            }
            
            return simpleSizes;
        } catch (Exception e) {
            Log.e(TAG, "获取支持分辨率时发生异常: " + cameraId, e);
            List<SimpleSize> fallbackSizes = new ArrayList<>();
            // An exception yields a shorter fallback list without 640x480.
            fallbackSizes.add(new SimpleSize(160, 120));
            fallbackSizes.add(new SimpleSize(320, 240));
            return fallbackSizes;
        }
    }

    /**
     * 设置预览分辨率
     */
    public boolean setPreviewSize(String cameraId, int width, int height) {
        Log.d(TAG, "尝试设置预览尺寸: " + cameraId + " -> " + width + "x" + height);
        
        // 验证输入参数
        if (cameraId == null || cameraId.isEmpty()) {
            Log.w(TAG, "无效的摄像头ID");
            return false;
        }
        
        // Non-positive sizes are rejected before the camera is touched.
        if (width <= 0 || height <= 0) {
            Log.w(TAG, "无效的预览尺寸: " + width + "x" + height);
            return false;
        }
        
        CameraWrapper wrapper = mCameraMap.get(cameraId);
        if (wrapper == null) {
            Log.w(TAG, "摄像头未找到: " + cameraId);
            return false;
        }
        
        if (!wrapper.cameraInfo.isConnected) {
            Log.w(TAG, "摄像头未连接: " + cameraId);
            return false;
        }
        
        if (wrapper.cameraHelper == null) {
            Log.w(TAG, "CameraHelper为空，无法设置预览尺寸");
            return false;
        }
        
        try {
            // 获取支持的分辨率列表进行验证
            List<Size> supportedSizes = wrapper.cameraHelper.getSupportedSizeList();
            // The whole list is scanned even after a match, so with duplicate entries the last
            // match is the one applied.
            Size targetSize = null;
            
            Log.d(TAG, "检查支持的分辨率列表，共 " + (supportedSizes != null ? supportedSizes.size() : 0) + " 个");
            
            if (supportedSizes != null && !supportedSizes.isEmpty()) {
                // 调试：打印所有支持的分辨率
                for (int i = 0; i < supportedSizes.size(); i++) {
                    Size size = supportedSizes.get(i);
                    Log.d(TAG, "  支持的分辨率 " + (i+1) + ": " + size.width + "x" + size.height);
                    
                    // 查找完全匹配的分辨率
                    if (size.width == width && size.height == height) {
                        targetSize = size;
                        Log.d(TAG, "✓ 找到匹配的分辨率: " + width + "x" + height);
                    }
                }
                
                if (targetSize != null) {
                    // 使用完全匹配的分辨率
                    wrapper.cameraHelper.setPreviewSize(targetSize);
                    // previewSize changes only after the helper accepts the size, so a throwing
                    // setPreviewSize leaves the old value.
                    wrapper.cameraInfo.previewSize = new SimpleSize(width, height);
                    Log.d(TAG, "✅ 预览尺寸设置成功: " + width + "x" + height);
                    return true;
                } else {
                    Log.w(TAG, "❌ 请求的分辨率 " + width + "x" + height + " 不被支持");
                    // 找到最接近的分辨率
                    Size closestSize = findClosestSize(supportedSizes, width, height);
                    if (closestSize != null) {
                        Log.d(TAG, "🔄 使用最接近的分辨率: " + closestSize.width + "x" + closestSize.height);
                        wrapper.cameraHelper.setPreviewSize(closestSize);
                        wrapper.cameraInfo.previewSize = new SimpleSize(closestSize.width, closestSize.height);
                        return true;
                    } else {
                        Log.e(TAG, "❌ 无法找到合适的分辨率");
                        return false;
                    }
                }
            } else {
                Log.e(TAG, "❌ 没有可用的支持分辨率");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ 设置预览尺寸时发生异常: " + cameraId + " (" + width + "x" + height + ")", e);
            return false;
        }
    }
    
    /**
     * 找到最接近指定尺寸的分辨率
     */
    private Size findClosestSize(List<Size> supportedSizes, int targetWidth, int targetHeight) {
        if (supportedSizes == null || supportedSizes.isEmpty()) {
            return null;
        }
        
        Size closestSize = null;
        // Only pixel areas are compared, so aspect ratio is ignored and the strict < keeps the
        // earliest of equal candidates. For a 640x480 target (307200), 800x600 (difference 172800)
        // beats 352x288 (difference 205824).
        double minDifference = Double.MAX_VALUE;
        
        for (Size size : supportedSizes) {
            // 计算面积差异
            double areaDiff = Math.abs(size.width * size.height - targetWidth * targetHeight);
            if (areaDiff < minDifference) {
                minDifference = areaDiff;
                closestSize = size;
            }
        }
        
        return closestSize;
    }
    
    /**
     * 选择最佳的支持分辨率
     */
    private void selectBestSupportedResolution(CameraWrapper wrapper) {
        if (wrapper == null || wrapper.cameraHelper == null) {
            Log.w(TAG, "Invalid wrapper or cameraHelper, using default resolution");
            wrapper.cameraInfo.previewSize = new SimpleSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
            return;
        }
        
        try {
            // Called when a camera connects and after a resolution error in startPreview, so it
            // can replace a size chosen earlier through setPreviewSize.
            List<Size> supportedSizes = wrapper.cameraHelper.getSupportedSizeList();
            // A missing or empty list records 640x480 in previewSize without applying anything to
            // the helper.
            if (supportedSizes == null || supportedSizes.isEmpty()) {
                Log.w(TAG, "No supported resolutions found, using default");
                wrapper.cameraInfo.previewSize = new SimpleSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
                return;
            }
            
            Log.d(TAG, "摄像头支持的分辨率列表 (共" + supportedSizes.size() + "个):");
            for (int i = 0; i < supportedSizes.size(); i++) {
                Size size = supportedSizes.get(i);
                Log.d(TAG, "  " + (i+1) + ": " + size.width + "x" + size.height);
            }
            
            // 首选分辨率列表（按优先级排列）
            int[][] preferredSizes = {
                {640, 480},   // VGA
                {320, 240},   // QVGA
                {800, 600},   // SVGA
                {1280, 720},  // HD
                {1920, 1080}, // Full HD
                {160, 120}
            };
            
            Size selectedSize = null;
            
            // 先尝试精确匹配首选分辨率
            for (int[] preferred : preferredSizes) {
                // Preference order outranks the camera's list order. A camera listing 1280x720
                // before 640x480 gets 640x480, and one without 640x480 that offers 320x240 and
                // 1920x1080 gets 320x240.
                for (Size size : supportedSizes) {
                    if (size.width == preferred[0] && size.height == preferred[1]) {
                        selectedSize = size;
                        Log.d(TAG, "✓ 找到匹配的首选分辨率: " + preferred[0] + "x" + preferred[1]);
                        break;
                    }
                }
                if (selectedSize != null) break;
            }
            
            // 如果没找到精确匹配，选择最接近640x480的分辨率
            if (selectedSize == null) {
                // Without a preferred match, the size whose area is nearest to 640x480 is taken.
                selectedSize = findClosestSize(supportedSizes, 640, 480);
                if (selectedSize != null) {
                    Log.d(TAG, "✓ 选择最接近640x480的分辨率: " + selectedSize.width + "x" + selectedSize.height);
                }
            }
            
            // 如果还是没找到，使用第一个支持的分辨率
            if (selectedSize == null) {
                selectedSize = supportedSizes.get(0);
                Log.d(TAG, "✓ 使用第一个可用分辨率: " + selectedSize.width + "x" + selectedSize.height);
            }
            
            if (selectedSize != null) {
                // If applying the size throws, the catch below records 640x480 in previewSize.
                wrapper.cameraHelper.setPreviewSize(selectedSize);
                wrapper.cameraInfo.previewSize = new SimpleSize(selectedSize.width, selectedSize.height);
                Log.d(TAG, "🎯 最终选择的分辨率: " + selectedSize.width + "x" + selectedSize.height);
            } else {
                Log.e(TAG, "❌ 无法确定任何支持的分辨率，使用默认值");
                wrapper.cameraInfo.previewSize = new SimpleSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "❌ 选择分辨率时发生异常，使用默认值", e);
            wrapper.cameraInfo.previewSize = new SimpleSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        }
    }

    /**
     * 拍照并保存到文件
     * callback gets onCaptureData once the file is written, else onCaptureError.
     */
    public void takePicture(String cameraId, String filePath, CaptureDataCallback callback) {
        // 输入验证
        if (cameraId == null || cameraId.isEmpty()) {
            // callback is called directly on each validation failure, so it must be non-null.
            Log.w(TAG, "Invalid camera ID for take picture");
            callback.onCaptureError("无效的摄像头ID", cameraId);
            return;
        }
        
        if (filePath == null || filePath.isEmpty()) {
            Log.w(TAG, "Invalid file path for take picture");
            callback.onCaptureError("无效的文件路径", cameraId);
            return;
        }
        
        CameraWrapper wrapper = mCameraMap.get(cameraId);
        if (wrapper == null) {
            Log.w(TAG, "Camera not found for take picture: " + cameraId);
            callback.onCaptureError("摄像头未找到", cameraId);
            return;
        }
        
        if (!wrapper.cameraInfo.isConnected) {
            Log.w(TAG, "Camera not connected for take picture: " + cameraId);
            callback.onCaptureError("摄像头未连接", cameraId);
            return;
        }
        
        if (wrapper.cameraHelper == null) {
            Log.w(TAG, "CameraHelper is null, cannot take picture");
            callback.onCaptureError("摄像头未初始化", cameraId);
            return;
        }

        if (mAsyncHandler == null) {
            Log.e(TAG, "AsyncHandler is null, cannot take picture");
            callback.onCaptureError("摄像头管理器未初始化", cameraId);
            return;
        }

        // The capture slot is set up on the handler thread; the file is written later, on a
        // separate thread, by captureFrameAndSave.
        mAsyncHandler.post(() -> {
            try {
                if (wrapper.cameraHelper != null) {
                    Log.d(TAG, "Using frame callback method to capture picture");
                    captureFrameAndSave(cameraId, filePath, callback);
                } else {
                    Log.e(TAG, "CameraHelper is null");
                    notifyError(wrapper.cameraInfo, "摄像头未初始化");
                    callback.onCaptureError("摄像头未初始化", cameraId);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to take picture: " + cameraId, e);
                // Errors here go both to listeners and to the callback.
                notifyError(wrapper.cameraInfo, "拍照失败: " + e.getMessage());
                callback.onCaptureError("拍照失败: " + e.getMessage(), cameraId);
            }
        });
    }
    
    /**
     * 通过帧回调拍照并保存到文件
     */
    private void captureFrameAndSave(String cameraId, String filePath, CaptureDataCallback callback) {
        // Wraps the caller's callback so that the frame is converted and written first. Only after
        // that is the caller given the same NV21 bytes, not the JPEG.
        captureFrame(cameraId, new CaptureDataCallback() {
            @Override
            public void onCaptureData(byte[] data, int width, int height, String cameraId) {
                // 在后台线程中处理文件保存
                new Thread(() -> {
                    // A new thread per picture keeps conversion, JPEG encoding and the file write
                    // off the frame-delivery path.
                    try {
                        // 将NV21转换为JPEG并保存
                        Bitmap bitmap = NV21Utils.nv21ToBitmap(data, width, height);
                        if (bitmap != null) {
                            try (FileOutputStream fos = new FileOutputStream(filePath)) {
                                // JPEG at quality 90; an existing file at filePath is overwritten,
                                // and the stream is closed before the bitmap is recycled.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            }
                            bitmap.recycle();
                            Log.d(TAG, "Picture saved successfully via frame callback: " + filePath);
                            // Success is reported only after the stream has closed.
                            callback.onCaptureData(data, width, height, cameraId);
                        } else {
                            Log.e(TAG, "Failed to convert NV21 to Bitmap");
                            callback.onCaptureError("图像转换失败", cameraId);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to save picture via frame callback", e);
                        // The exception message is passed as the error text and may be null.
                        callback.onCaptureError(e.getMessage(), cameraId);
                    }
                }).start();
            }
            
            @Override
            public void onCaptureError(String error, String cameraId) {
                // Capture errors, including the timeout, go on to the caller; no listener is notified.
                Log.e(TAG, "Frame capture failed for save: " + error);
                callback.onCaptureError(error, cameraId);
            }
        });
    }

    /**
     * 捕获帧数据（拍照）
     * @param cameraId 摄像头ID
     * @param callback 捕获数据回调
     */
    public void captureFrame(String cameraId, CaptureDataCallback callback) {
        // 输入验证
        if (cameraId == null || cameraId.isEmpty()) {
            Log.w(TAG, "Invalid camera ID for capture frame");
            if (callback != null) {
                callback.onCaptureError("无效的摄像头ID", cameraId);
            }
            return;
        }
        
        // A null callback is checked after the id check, so an invalid id with no callback only
        // logs.
        if (callback == null) {
            Log.w(TAG, "Capture callback is null");
            return;
        }
        
        CameraWrapper wrapper = mCameraMap.get(cameraId);
        if (wrapper == null) {
            Log.w(TAG, "Camera not found for capture frame: " + cameraId);
            callback.onCaptureError("摄像头未找到", cameraId);
            return;
        }
        
        if (!wrapper.cameraInfo.isConnected) {
            Log.w(TAG, "Camera not connected for capture frame: " + cameraId);
            callback.onCaptureError("摄像头未连接", cameraId);
            return;
        }
        
        // Capture waits for a preview frame, so preview must already be running.
        if (!wrapper.isPreviewStarted) {
            Log.w(TAG, "Preview not started for capture frame: " + cameraId);
            callback.onCaptureError("预览未开始", cameraId);
            return;
        }
        
        // Only one capture can be pending per camera; a second request fails at once instead of
        // queueing.
        if (wrapper.isCapturing) {
            Log.w(TAG, "Already capturing for camera: " + cameraId);
            callback.onCaptureError("正在拍照中", cameraId);
            return;
        }

        // 检查并确保frameCallback已设置
        if (wrapper.frameCallback == null) {
            // Ensures the helper frame callback exists, since it is the only code that empties the
            // capture slot with data.
            Log.d(TAG, "Setting up frame callback for capture");
            setFrameCallback(cameraId, new FrameDataCallback() {
                @Override
                public void onFrameData(byte[] data, int width, int height, String cameraId) {
                    // 空实现，拍照数据由底层帧回调单独处理
                }
            });
        }

        // 设置拍照状态
        wrapper.isCapturing = true;
        // The flag and callback are set on the caller's thread; the next delivered frame picks
        // them up.
        wrapper.captureCallback = callback;
        
        Log.d(TAG, "Capturing frame for camera: " + cameraId);
        
        // 拍照超时机制 - 5秒后如果没有收到帧数据，自动超时
        if (mAsyncHandler != null) {
            // The timeout runs 5000 ms later on the handler thread and acts only if isCapturing is
            // still true, so after a served capture it does nothing. Without a handler no timeout
            // is scheduled, and the capture waits for a frame.
            mAsyncHandler.postDelayed(() -> {
                if (wrapper.isCapturing) {
                    Log.w(TAG, "Capture timeout for camera: " + cameraId);
                    wrapper.isCapturing = false;
                    CaptureDataCallback timeoutCallback = wrapper.captureCallback;
                    wrapper.captureCallback = null;
                    if (timeoutCallback != null) {
                        timeoutCallback.onCaptureError("拍照超时", cameraId);
                    }
                }
            }, 5000); // 5秒超时
        }
    }

    /**
     * 检查拍照状态的调试方法
     */
    public String checkCaptureStatus(String cameraId) {
        if (cameraId == null || cameraId.isEmpty()) {
            return "无效的摄像头ID";
        }
        
        CameraWrapper wrapper = mCameraMap.get(cameraId);
        if (wrapper == null) {
            return "摄像头未找到";
        }
        
        // Builds a multi-line, readable snapshot of the wrapper's flags, one field per line, for
        // logging.
        StringBuilder status = new StringBuilder();
        status.append("摄像头状态检查 (ID: ").append(cameraId).append("):\n");
        status.append("- 设备名称: ").append(wrapper.cameraInfo.deviceName).append("\n");
        status.append("- 连接状态: ").append(wrapper.cameraInfo.isConnected ? "已连接" : "未连接").append("\n");
        status.append("- 预览状态: ").append(wrapper.isPreviewStarted ? "已开始" : "未开始").append("\n");
        status.append("- 拍照状态: ").append(wrapper.isCapturing ? "拍照中" : "空闲").append("\n");
        status.append("- 帧回调: ").append(wrapper.frameCallback != null ? "已设置" : "未设置").append("\n");
        status.append("- 拍照回调: ").append(wrapper.captureCallback != null ? "等待中" : "无").append("\n");
        status.append("- CameraHelper: ").append(wrapper.cameraHelper != null ? "已创建" : "未创建").append("\n");
        status.append("- 预览Surface: ").append(wrapper.previewSurface != null ? "已设置" : "未设置").append("\n");
        
        if (wrapper.cameraInfo.previewSize != null) {
            status.append("- 预览尺寸: ").append(wrapper.cameraInfo.previewSize.toString()).append("\n");
        } else {
            status.append("- 预览尺寸: 未设置\n");
        }
        
        return status.toString();
    }

    /**
     * 释放资源
     */
    public void release() {
        Log.d(TAG, "释放UVCCameraManager资源");
        
        // 清理回调
        if (mAsyncHandler != null) {
            // This drops every runnable and message still queued on the handler, including pending
            // capture timeouts. It comes before the disconnects below are posted, so they still run.
            mAsyncHandler.removeCallbacksAndMessages(null);
        }

        // 停止并清理所有摄像头
        List<String> cameraIds = new ArrayList<>(mCameraMap.keySet());
        // The ids are copied first. Each disconnectCamera only queues work that captures its
        // wrapper, so the close can still run after the map is cleared below.
        for (String cameraId : cameraIds) {
            disconnectCamera(cameraId);
        }

        // 清理数据
        mCameraMap.clear();
        mListeners.clear();

        // 释放线程资源
        if (mHandlerThread != null) {
            try {
                // quitSafely lets messages already due, such as the queued disconnects, run before
                // the looper stops. join then waits up to 1000 ms and continues even if the thread
                // is still busy.
                mHandlerThread.quitSafely();
                mHandlerThread.join(1000); // 等待最多1秒
            } catch (InterruptedException e) {
                Log.w(TAG, "Thread join interrupted", e);
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            } finally {
                // Cleared in finally, so afterwards isInitialized is false and each
                // handler-dependent method returns early; this manager cannot be started again.
                mAsyncHandler = null;
                mHandlerThread = null;
            }
        }
    }

    /**
     * 创建状态回调
     */
    private ICameraHelper.StateCallback createStateCallback(CameraWrapper wrapper) {
        // Per-device callback installed by connectCamera; it advances the open sequence and keeps
        // isConnected in step with the helper's events.
        return new ICameraHelper.StateCallback() {
            @Override
            public void onAttach(UsbDevice device) {
                Log.d(TAG, "onAttach: " + device.getDeviceName());
            }

            @Override
            public void onDeviceOpen(UsbDevice device, boolean isFirstOpen) {
                Log.d(TAG, "onDeviceOpen: " + device.getDeviceName());
                
                // 设备打开后直接打开摄像头
                UVCParam param = new UVCParam();
                // The camera is opened straight away with these parameters; onCameraOpen follows
                // when that succeeds.
                param.setQuirks(128);
                wrapper.cameraHelper.openCamera(param);
            }

            @Override
            public void onCameraOpen(UsbDevice device) {
                Log.d(TAG, "onCameraOpen: " + device.getDeviceName());
                
                // 进行设备验证
                try {
                    if (wrapper.cameraHelper != null) {
                        // A camera counts as connected only if it lists at least one supported
                        // size; otherwise it stays disconnected and listeners get onCameraError
                        // instead of onCameraConnected.
                        List<Size> supportedSizes = wrapper.cameraHelper.getSupportedSizeList();
                        if (supportedSizes != null && !supportedSizes.isEmpty()) {
                            // 验证成功：能够获取分辨率列表
                            Log.d(TAG, "✅ 摄像头硬件验证成功: " + device.getDeviceName() + 
                                  ", 支持" + supportedSizes.size() + "个分辨率");
                            // Listeners are told only after a preview size has been chosen, so
                            // previewSize is set when onCameraConnected arrives.
                            wrapper.cameraInfo.isConnected = true;
                            
                            // 选择合适的分辨率
                            selectBestSupportedResolution(wrapper);
                            
                            // 通知连接成功
                            notifyConnected(wrapper.cameraInfo);
                        } else {
                            // 验证失败：无法获取分辨率列表
                            Log.e(TAG, "❌ 摄像头硬件验证失败: " + device.getDeviceName() + " - 无法获取支持的分辨率");
                            wrapper.cameraInfo.isConnected = false;
                            notifyError(wrapper.cameraInfo, "摄像头硬件不兼容 - 无法获取分辨率列表");
                        }
                    } else {
                        Log.e(TAG, "❌ 摄像头硬件验证失败: " + device.getDeviceName() + " - CameraHelper为空");
                        wrapper.cameraInfo.isConnected = false;
                        notifyError(wrapper.cameraInfo, "摄像头初始化失败");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "❌ 摄像头硬件验证异常: " + device.getDeviceName(), e);
                    wrapper.cameraInfo.isConnected = false;
                    notifyError(wrapper.cameraInfo, "摄像头验证异常: " + e.getMessage());
                }
            }

            @Override
            public void onCameraClose(UsbDevice device) {
                Log.d(TAG, "onCameraClose: " + device.getDeviceName());
                // Camera close clears the preview flag as well as the connection flag, leaving
                // previewSurface and the callbacks in place.
                wrapper.cameraInfo.isConnected = false;
                wrapper.isPreviewStarted = false;
                notifyDisconnected(wrapper.cameraInfo);
            }

            @Override
            public void onDeviceClose(UsbDevice device) {
                Log.d(TAG, "onDeviceClose: " + device.getDeviceName());
            }

            @Override
            public void onDetach(UsbDevice device) {
                Log.d(TAG, "onDetach: " + device.getDeviceName());
                
                // 从设备映射中移除
                String deviceId = String.valueOf(device.getDeviceId());
                // After detach the id no longer resolves, and a later attach of the same device id
                // builds a fresh wrapper in addNewDevice.
                mCameraMap.remove(deviceId);

                wrapper.cameraInfo.isConnected = false;
                notifyDisconnected(wrapper.cameraInfo);
            }

            @Override
            public void onCancel(UsbDevice device) {
                Log.d(TAG, "onCancel: " + device.getDeviceName());
                // 取消后标记为未连接
                wrapper.cameraInfo.isConnected = false;
                // Cancel marks the camera disconnected but keeps it in the map, so connectCamera
                // can be tried again.
                notifyDisconnected(wrapper.cameraInfo);
            }
        };
    }

    // 通知方法
    private void notifyConnected(CameraInfo cameraInfo) {
        // Each notify method walks the listeners in registration order and logs and swallows any
        // listener exception, so the remaining listeners are still called.
        for (UVCCameraListener listener : mListeners) {
            try {
                listener.onCameraConnected(cameraInfo);
            } catch (Exception e) {
                Log.e(TAG, "Error in listener callback", e);
            }
        }
    }

    private void notifyDisconnected(CameraInfo cameraInfo) {
        for (UVCCameraListener listener : mListeners) {
            try {
                listener.onCameraDisconnected(cameraInfo);
            } catch (Exception e) {
                Log.e(TAG, "Error in listener callback", e);
            }
        }
    }

    private void notifyPreviewStarted(CameraInfo cameraInfo) {
        for (UVCCameraListener listener : mListeners) {
            try {
                listener.onPreviewStarted(cameraInfo);
            } catch (Exception e) {
                Log.e(TAG, "Error in listener callback", e);
            }
        }
    }

    private void notifyPreviewStopped(CameraInfo cameraInfo) {
        for (UVCCameraListener listener : mListeners) {
            try {
                listener.onPreviewStopped(cameraInfo);
            } catch (Exception e) {
                Log.e(TAG, "Error in listener callback", e);
            }
        }
    }

    private void notifyError(CameraInfo cameraInfo, String error) {
        for (UVCCameraListener listener : mListeners) {
            try {
                listener.onCameraError(cameraInfo, error);
            } catch (Exception e) {
                Log.e(TAG, "Error in listener callback", e);
            }
        }
    }

    /**
     * 帧数据回调接口
     */
    public interface FrameDataCallback {
        /**
         * Receives a fresh NV21 array per frame, with the size taken from previewSize or 640x480.
         */
        void onFrameData(byte[] data, int width, int height, String cameraId);
    }

    /**
     * 捕获数据回调接口
     */
    public interface CaptureDataCallback {
        /**
         * Through captureFrame this receives the raw NV21 frame. Through takePicture it is called
         * only after the JPEG file has been written, still with the NV21 bytes.
         */
        void onCaptureData(byte[] data, int width, int height, String cameraId);
        /**
         * Error text is a readable message; cameraId is passed back as given, so it may be null or
         * empty when that caused the failure.
         */
        void onCaptureError(String error, String cameraId);
    }
    
    /**
     * NV21格式转换工具类
     */
    public static class NV21Utils {
        private static final String TAG = "NV21Utils";
        
        /**
         * 将NV21格式的字节数组转换为Bitmap
         * @param nv21Data NV21格式的字节数组
         * @param width 图像宽度
         * @param height 图像高度
         * @return 转换后的Bitmap，失败时返回null
         */
        public static Bitmap nv21ToBitmap(byte[] nv21Data, int width, int height) {
            // Tries three decoders in turn and returns the first non-null Bitmap; each catches its
            // own exceptions and returns null on failure.
            if (nv21Data == null || width <= 0 || height <= 0) {
                Log.e(TAG, "Invalid parameters for NV21 to Bitmap conversion");
                return null;
            }
            
            // 首先尝试标准的YuvImage方法
            Bitmap result = nv21ToBitmapYuvImage(nv21Data, width, height);
            if (result != null) {
                Log.d(TAG, "Standard YuvImage conversion successful");
                return result;
            }
            
            // 如果失败，尝试手动转换方法
            Log.w(TAG, "YuvImage method failed, trying manual conversion");
            result = nv21ToBitmapManual(nv21Data, width, height);
            if (result != null) {
                Log.d(TAG, "Manual conversion successful");
                return result;
            }
            
            // 最后尝试UV交换
            Log.w(TAG, "Manual method failed, trying UV swapped");
            result = nv21ToBitmapUVSwapped(nv21Data, width, height);
            if (result != null) {
                Log.d(TAG, "UV swapped conversion successful");
                return result;
            }
            
            Log.e(TAG, "All basic conversion methods failed");
            return null;
        }
        
        /**
         * 使用标准YuvImage方法转换
         */
        private static Bitmap nv21ToBitmapYuvImage(byte[] nv21Data, int width, int height) {
            try {
                // Encodes to an in-memory JPEG at quality 90 and decodes it back, so the Bitmap is
                // already lossy before takePicture compresses it again.
                YuvImage yuvImage = new YuvImage(nv21Data, ImageFormat.NV21, width, height, null);
                
                // 转换为JPEG然后解码为Bitmap
                ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(new Rect(0, 0, width, height), 90, jpegStream);
                byte[] jpegData = jpegStream.toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
                
                jpegStream.close();
                return bitmap;
            } catch (Exception e) {
                Log.e(TAG, "YuvImage conversion failed", e);
                return null;
            }
        }
        
        /**
         * 手动NV21到RGB转换（VU交错排列）
         */
        private static Bitmap nv21ToBitmapManual(byte[] nv21Data, int width, int height) {
            try {
                // Layout read here: width*height luma bytes, then rows of interleaved V,U pairs at
                // half height, each pair shared by a 2x2 block. For width 4 and height 2,
                // frameSize is 8, and row 1, column 3 reads V at 8 + 0*4 + 2 = 10 and U at 11.
                int frameSize = width * height;
                int[] rgbData = new int[frameSize];
                
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width; j++) {
                        // A buffer shorter than the luma plane throws here, and the method returns
                        // null.
                        int y = (nv21Data[i * width + j] & 0xff);
                        int uvIndex = frameSize + (i / 2) * width + (j & ~1);
                        
                        // Pixels whose chroma pair lies past the end are left as 0, a fully
                        // transparent black, rather than failing the whole frame.
                        if (uvIndex + 1 < nv21Data.length) {
                            int v = (nv21Data[uvIndex] & 0xff);
                            int u = (nv21Data[uvIndex + 1] & 0xff);
                            
                            // YUV to RGB conversion
                            int r = (int)(y + 1.402 * (v - 128));
                            int g = (int)(y - 0.344 * (u - 128) - 0.714 * (v - 128));
                            int b = (int)(y + 1.772 * (u - 128));
                            
                            r = Math.max(0, Math.min(255, r));
                            g = Math.max(0, Math.min(255, g));
                            b = Math.max(0, Math.min(255, b));
                            
                            // Packed as opaque ARGB, with alpha 0xff in the top byte.
                            rgbData[i * width + j] = 0xff000000 | (r << 16) | (g << 8) | b;
                        }
                    }
                }
                
                return Bitmap.createBitmap(rgbData, width, height, Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                Log.e(TAG, "Manual conversion failed", e);
                return null;
            }
        }
        
        /**
         * UV交换转换方法
         */
        private static Bitmap nv21ToBitmapUVSwapped(byte[] nv21Data, int width, int height) {
            try {
                int frameSize = width * height;
                int[] rgbData = new int[frameSize];
                
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width; j++) {
                        int y = (nv21Data[i * width + j] & 0xff);
                        int uvIndex = frameSize + (i / 2) * width + (j & ~1);
                        
                        if (uvIndex + 1 < nv21Data.length) {
                            // 交换U和V
                            int u = (nv21Data[uvIndex] & 0xff);
                            int v = (nv21Data[uvIndex + 1] & 0xff);
                            
                            int r = (int)(y + 1.402 * (v - 128));
                            int g = (int)(y - 0.344 * (u - 128) - 0.714 * (v - 128));
                            int b = (int)(y + 1.772 * (u - 128));
                            
                            r = Math.max(0, Math.min(255, r));
                            g = Math.max(0, Math.min(255, g));
                            b = Math.max(0, Math.min(255, b));
                            
                            rgbData[i * width + j] = 0xff000000 | (r << 16) | (g << 8) | b;
                        }
                    }
                }
                
                return Bitmap.createBitmap(rgbData, width, height, Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                Log.e(TAG, "UV swapped conversion failed", e);
                return null;
            }
        }
        
        /**
         * 保存NV21数据为文件（用于调试）
         */
        public static boolean saveNV21ToFile(byte[] nv21Data, int width, int height, String filePath) {
            try {
                if (nv21Data == null || filePath == null) {
                    return false;
                }
                
                // Writes the bytes unchanged with no header, so the size must be known to read the
                // file back; an existing file is overwritten.
                try (FileOutputStream fos = new FileOutputStream(filePath)) {
                    fos.write(nv21Data);
                }
                
                Log.d(TAG, "NV21 data saved to: " + filePath);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Failed to save NV21 data", e);
                return false;
            }
        }
    }
}
