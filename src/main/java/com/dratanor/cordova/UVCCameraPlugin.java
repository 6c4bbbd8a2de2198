/*
 * Bridges JavaScript calls to a UVCCameraManager. execute maps each action name to a handler that
 * reads its arguments by position, runs on the Cordova thread pool, the main thread or the calling
 * thread, and answers through the given CallbackContext. Manager events go to the kept-open state
 * and error callbacks set by the listener actions. Per-device frame callbacks and preview views
 * live in concurrent maps keyed by device id. pluginInitialize must run first, since execute
 * rejects every action until the manager reports itself initialized, and release or onDestroy
 * tears down the caches and the manager.
 */
package com.dratanor.cordova;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * USB免驱动摄像头Cordova插件
 * 支持扫描、连接、预览和数据处理功能
 */
public class UVCCameraPlugin extends CordovaPlugin {

    private static final String TAG = "UVCCameraPlugin";

    // 核心组件
    private UVCCameraManager cameraManager;
    /**
     * Bound to the main looper; startPreview posts its whole body here, so the preview view is
     * created, sized and queried on the UI thread.
     */
    private Handler mainHandler;

    // 回调缓存
    private Map<String, CallbackContext> frameCallbackContexts = new ConcurrentHashMap<>();
    /**
     * Set by setStateListener and null until then. A later registration replaces it, so only the
     * most recent JS listener gets state updates.
     */
    private CallbackContext stateCallbackContext;
    /**
     * Same lifecycle as the state callback, but fed only by onCameraError through sendErrorUpdate.
     */
    private CallbackContext errorCallbackContext;

    // 预览视图缓存
    private Map<String, CameraPreviewView> previewViews = new ConcurrentHashMap<>();


    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        Log.d(TAG, "UVCCameraPlugin初始化");

        mainHandler = new Handler(Looper.getMainLooper());

        // 初始化摄像头管理器
        Context context = cordova.getActivity().getApplicationContext();
        // execute checks this manager on every call, so it has to exist before the first action
        // arrives.
        cameraManager = new UVCCameraManager(context);
        
        // 添加摄像头事件监听器
        cameraManager.addListener(new UVCCameraManager.UVCCameraListener() {
            // Each manager event becomes one kept-open message: connected, disconnected,
            // previewing or stopped on the state callback, and errors on the error callback.
            // Nothing is sent while the matching listener is unset.
            @Override
            public void onCameraConnected(UVCCameraManager.CameraInfo camera) {
                Log.d(TAG, "摄像头连接: " + camera.deviceId);
                sendStateUpdate("connected", camera);
            }

            @Override
            public void onCameraDisconnected(UVCCameraManager.CameraInfo camera) {
                Log.d(TAG, "摄像头断开: " + camera.deviceId);
                sendStateUpdate("disconnected", camera);
            }

            @Override
            public void onPreviewStarted(UVCCameraManager.CameraInfo camera) {
                Log.d(TAG, "预览开始: " + camera.deviceId);
                sendStateUpdate("previewing", camera);
            }

            @Override
            public void onPreviewStopped(UVCCameraManager.CameraInfo camera) {
                Log.d(TAG, "预览停止: " + camera.deviceId);
                sendStateUpdate("stopped", camera);
            }

            @Override
            public void onCameraError(UVCCameraManager.CameraInfo camera, String error) {
                Log.e(TAG, "摄像头错误: " + camera.deviceId + " - " + error);
                sendErrorUpdate(camera, error);
            }
        });
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "执行操作: " + action);

        // This check also covers release, so a manager that never initialized blocks every action,
        // teardown included.
        if (cameraManager == null || !cameraManager.isInitialized()) {
            callbackContext.error("摄像头管理器未初始化");
            return false;
        }

        // Arguments are read by position, and index 0 is the device id for every action that needs
        // one. getString and getInt throw JSONException when a value is missing or mistyped, and
        // that exception leaves execute before any handler runs.
        switch (action) {
            case "scanDevices":
                scanDevices(callbackContext);
                return true;

            case "connectCamera":
                String deviceId = args.getString(0);
                connectCamera(deviceId, callbackContext);
                return true;

            case "disconnectCamera":
                deviceId = args.getString(0);
                disconnectCamera(deviceId, callbackContext);
                return true;

            case "getCameraInfo":
                deviceId = args.getString(0);
                getCameraInfo(deviceId, callbackContext);
                return true;

            case "getAllCameras":
                getAllCameras(callbackContext);
                return true;

            case "getConnectedCameras":
                getConnectedCameras(callbackContext);
                return true;

            case "getSupportedResolutions":
                deviceId = args.getString(0);
                getSupportedResolutions(deviceId, callbackContext);
                return true;

            case "startPreview":
                deviceId = args.getString(0);
                // optJSONObject gives null when the second argument is absent or not an object,
                // and startPreview then uses 640x480.
                JSONObject options = args.optJSONObject(1);
                startPreview(deviceId, options, callbackContext);
                return true;

            case "stopPreview":
                deviceId = args.getString(0);
                stopPreview(deviceId, callbackContext);
                return true;

            case "takePicture":
                deviceId = args.getString(0);
                JSONObject pictureOptions = args.optJSONObject(1);
                takePicture(deviceId, pictureOptions, callbackContext);
                return true;

            case "takePictureToFile":
                deviceId = args.getString(0);
                // Unlike the optional options object of takePicture, the destination path is
                // required and read with getString.
                String filePath = args.getString(1);
                takePictureToFile(deviceId, filePath, callbackContext);
                return true;

            case "captureNV21Data":
                deviceId = args.getString(0);
                captureNV21Data(deviceId, callbackContext);
                return true;

            case "getSupportedSizes":
                deviceId = args.getString(0);
                getSupportedSizes(deviceId, callbackContext);
                return true;

            case "setPreviewSize":
                deviceId = args.getString(0);
                // Width and height go straight to the manager; no range check is done here.
                int width = args.getInt(1);
                int height = args.getInt(2);
                setPreviewSize(deviceId, width, height, callbackContext);
                return true;

            case "setStateListener":
                setStateListener(callbackContext);
                return true;

            case "setErrorListener":
                setErrorListener(callbackContext);
                return true;

            case "setFrameDataListener":
                deviceId = args.getString(0);
                setFrameDataListener(deviceId, callbackContext);
                return true;

            case "removeFrameDataListener":
                deviceId = args.getString(0);
                removeFrameDataListener(deviceId, callbackContext);
                return true;

            case "getPreviewImage":
                deviceId = args.getString(0);
                getPreviewImage(deviceId, callbackContext);
                return true;

            case "checkCameraStatus":
                deviceId = args.getString(0);
                checkCameraStatus(deviceId, callbackContext);
                return true;

            case "release":
                release(callbackContext);
                return true;

            // Returning false without touching the callback lets Cordova report the action as
            // invalid.
            default:
                Log.w(TAG, "未知操作: " + action);
                return false;
        }
    }


    /**
     * 扫描摄像头设备
     */
    private void scanDevices(final CallbackContext callbackContext) {
        // Runs on the thread pool because it sleeps. The reply holds whatever list the manager has
        // built one second after detection starts.
        cordova.getThreadPool().execute(() -> {
            try {
                cameraManager.startCameraDetection();
                Thread.sleep(1000); // 等待扫描完成

                List<UVCCameraManager.CameraInfo> cameras = cameraManager.getAllCameras();
                JSONArray camerasArray = new JSONArray();
                
                for (UVCCameraManager.CameraInfo camera : cameras) {
                    camerasArray.put(cameraInfoToJson(camera));
                }
                
                callbackContext.success(camerasArray);
            } catch (Exception e) {
                Log.e(TAG, "扫描设备失败", e);
                callbackContext.error("扫描设备失败: " + e.getMessage());
            }
        });
    }

    /**
     * 连接摄像头，包含硬件验证
     */
    private void connectCamera(final String deviceId, final CallbackContext callbackContext) {
        // Runs on the thread pool because a successful connect is followed by a 1.5 second pause
        // before the result is confirmed.
        cordova.getThreadPool().execute(() -> {
            try {
                Log.d(TAG, "🔄 开始连接摄像头: " + deviceId);
                
                // A false return fails at once. A true return counts only after the pause and a
                // second isCameraConnected check, so a device that drops during initialization is
                // reported as a hardware failure.
                boolean success = cameraManager.connectCamera(deviceId);
                
                if (success) {
                    // 给硬件一些时间来完成初始化
                    try { Thread.sleep(1500); } catch (InterruptedException e) { /* ignore */ }
                    
                    // 双重验证连接状态
                    if (cameraManager.isCameraConnected(deviceId)) {
                        Log.d(TAG, "✅ 摄像头连接并验证成功: " + deviceId);
                        callbackContext.success("摄像头连接成功");
                    } else {
                        Log.e(TAG, "❌ 摄像头连接失败 - 状态验证不通过: " + deviceId);
                        callbackContext.error("摄像头连接失败 - 硬件初始化失败");
                    }
                } else {
                    Log.e(TAG, "❌ 摄像头连接立即失败: " + deviceId);
                    callbackContext.error("摄像头连接失败");
                }
            } catch (Exception e) {
                Log.e(TAG, "连接摄像头失败", e);
                callbackContext.error("连接摄像头失败: " + e.getMessage());
            }
        });
    }

    /**
     * 断开摄像头
     */
    private void disconnectCamera(final String deviceId, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(() -> {
            try {
                // The manager is disconnected first, and then any cached preview view is dropped.
                cameraManager.disconnectCamera(deviceId);
                
                // 清理预览视图
                CameraPreviewView previewView = previewViews.remove(deviceId);
                if (previewView != null) {
                    previewView.cleanup();
                }
                
                callbackContext.success("摄像头断开成功");
            } catch (Exception e) {
                Log.e(TAG, "断开摄像头失败", e);
                callbackContext.error("断开摄像头失败: " + e.getMessage());
            }
        });
    }

    /**
     * 获取摄像头信息
     */
    private void getCameraInfo(String deviceId, CallbackContext callbackContext) {
        // Runs on the calling thread and searches the full camera list linearly by exact deviceId;
        // the first match is returned.
        try {
            List<UVCCameraManager.CameraInfo> cameras = cameraManager.getAllCameras();
            
            for (UVCCameraManager.CameraInfo camera : cameras) {
                if (camera.deviceId.equals(deviceId)) {
                    callbackContext.success(cameraInfoToJson(camera));
                    return;
                }
            }
            
            // Reached only when no camera in the list has this id, including when the list is
            // empty.
            callbackContext.error("摄像头未找到: " + deviceId);
        } catch (Exception e) {
            Log.e(TAG, "获取摄像头信息失败", e);
            callbackContext.error("获取摄像头信息失败: " + e.getMessage());
        }
    }

    /**
     * 获取所有摄像头
     */
    private void getAllCameras(CallbackContext callbackContext) {
        // Same serialization as scanDevices but without starting detection or waiting, so it
        // reflects the manager's current list.
        try {
            List<UVCCameraManager.CameraInfo> cameras = cameraManager.getAllCameras();
            JSONArray camerasArray = new JSONArray();
            
            for (UVCCameraManager.CameraInfo camera : cameras) {
                camerasArray.put(cameraInfoToJson(camera));
            }
            
            callbackContext.success(camerasArray);
        } catch (Exception e) {
            Log.e(TAG, "获取所有摄像头失败", e);
            callbackContext.error("获取所有摄像头失败: " + e.getMessage());
        }
    }

    /**
     * 获取已连接的摄像头
     */
    private void getConnectedCameras(CallbackContext callbackContext) {
        try {
            // Same shape as getAllCameras, but over the manager's connected subset.
            List<UVCCameraManager.CameraInfo> cameras = cameraManager.getConnectedCameras();
            JSONArray camerasArray = new JSONArray();
            
            for (UVCCameraManager.CameraInfo camera : cameras) {
                camerasArray.put(cameraInfoToJson(camera));
            }
            
            callbackContext.success(camerasArray);
        } catch (Exception e) {
            Log.e(TAG, "获取已连接摄像头失败", e);
            callbackContext.error("获取已连接摄像头失败: " + e.getMessage());
        }
    }

    /**
     * 获取相机支持的分辨率列表
     */
    private void getSupportedResolutions(final String deviceId, final CallbackContext callbackContext) {
        // Unlike getSupportedSizes, this validates the id and requires a connected camera before
        // querying.
        try {
            Log.d(TAG, "获取摄像头支持的分辨率: " + deviceId);

            // 检查参数
            if (deviceId == null || deviceId.isEmpty()) {
                callbackContext.error("摄像头ID无效");
                return;
            }

            // 检查摄像头是否已连接
            if (!cameraManager.isCameraConnected(deviceId)) {
                callbackContext.error("摄像头未连接");
                return;
            }

            // 查询支持的尺寸
            List<UVCCameraManager.SimpleSize> resolutions = cameraManager.getSupportedResolutions(deviceId);

            // A null or empty list is an error here, whereas getSupportedSizes replies with an
            // empty array when the list is empty.
            if (resolutions == null || resolutions.isEmpty()) {
                callbackContext.error("无法获取支持的分辨率列表");
                return;
            }

            // 转换为JSON格式
            JSONArray resolutionsArray = new JSONArray();
            for (UVCCameraManager.SimpleSize size : resolutions) {
                JSONObject resolution = new JSONObject();
                resolution.put("width", size.width);
                resolution.put("height", size.height);
                resolutionsArray.put(resolution);
            }

            Log.d(TAG, "✅ 获取到 " + resolutions.size() + " 个支持的分辨率");
            callbackContext.success(resolutionsArray);

        } catch (Exception e) {
            Log.e(TAG, "获取支持的分辨率失败", e);
            callbackContext.error("获取支持的分辨率失败: " + e.getMessage());
        }
    }

    /**
     * 开始预览，包含完整验证
     */
    private void startPreview(final String deviceId, JSONObject options, final CallbackContext callbackContext) {
        // The whole body runs on the main thread, including the Thread.sleep waits (200 + 100 +
        // 200 ms at most), and the UI thread is held for their duration.
        mainHandler.post(() -> {
            try {
                Log.d(TAG, "开始启动预览: " + deviceId);

                // 1. 验证连接状态
                if (!cameraManager.isCameraConnected(deviceId)) {
                    Log.e(TAG, "摄像头未连接，无法启动预览");
                    callbackContext.error("摄像头未连接，无法启动预览");
                    return;
                }

                // 2. 获取或创建预览视图
                CameraPreviewView previewView = previewViews.get(deviceId);
                // One view is created per device and cached. A later call for the same device
                // reuses it and skips the 200 ms wait.
                if (previewView == null) {
                    Log.d(TAG, "创建新的预览视图");
                    previewView = new CameraPreviewView(cordova.getActivity());
                    previewViews.put(deviceId, previewView);
                    
                    // 等待视图初始化
                    try { Thread.sleep(200); } catch (InterruptedException e) { /* ignore */ }
                }

                // 3. 设置预览参数
                int width = 640;
                // Defaults are 640x480, and options may override either dimension alone. For
                // example, {width: 1280} gives 1280x480, which must then pass
                // isResolutionSupported.
                int height = 480;

                if (options != null) {
                    width = options.optInt("width", 640);
                    height = options.optInt("height", 480);
                }

                Log.d(TAG, "请求设置预览尺寸: " + width + "x" + height);

                // 4. 验证分辨率支持
                if (!cameraManager.isResolutionSupported(deviceId, width, height)) {
                    // Rejected before either the view or the camera is resized, so an unsupported
                    // request changes nothing.
                    String error = "分辨率 " + width + "x" + height + " 不被支持";
                    Log.w(TAG, error);
                    callbackContext.error(error);
                    return;
                }

                // The view is sized before the camera. If cameraManager.setPreviewSize then fails,
                // the cached view keeps the new size.
                previewView.setPreviewSize(width, height);

                // 5. 设置相机预览尺寸
                boolean sizeSet = cameraManager.setPreviewSize(deviceId, width, height);
                if (!sizeSet) {
                    Log.e(TAG, "设置预览尺寸失败");
                    callbackContext.error("设置预览尺寸失败");
                    return;
                }

                // 6. 等待尺寸设置完成
                try { Thread.sleep(100); } catch (InterruptedException e) { /* ignore */ }

                // 7. 获取Surface并启动预览
                Log.d(TAG, "获取Surface...");
                // The surface is retried once after 200 ms. If it is still null the call fails,
                // but the view stays cached for the next attempt.
                Surface surface = previewView.getSurface();
                if (surface == null) {
                    // 如果Surface为null，再等待一下
                    try {
                        Thread.sleep(200);
                        surface = previewView.getSurface();
                    } catch (InterruptedException e) { /* ignore */ }
                    if (surface == null) {
                        Log.e(TAG, "无法创建Surface - 预览视图未准备好");
                        callbackContext.error("无法创建Surface - 预览视图未准备好");
                        return;
                    }
                }

                Log.d(TAG, "Surface获取成功，开始启动预览流");
                // The success reply depends only on this return value; the previewing state event
                // comes separately through the listener.
                boolean success = cameraManager.startPreview(deviceId, surface);

                if (success) {
                    Log.d(TAG, "✅ 预览启动成功");
                    callbackContext.success("预览开始成功");
                } else {
                    Log.e(TAG, "预览启动失败 - CameraManager返回false");
                    callbackContext.error("预览启动失败 - CameraManager返回false");
                }

            } catch (Exception e) {
                // Any exception, including JSONException from the options, ends here with the
                // message passed to JS.
                String error = "开始预览异常: " + e.getMessage();
                Log.e(TAG, error, e);
                callbackContext.error(error);
            }
        });
    }

    /**
     * 停止预览
     */
    private void stopPreview(String deviceId, CallbackContext callbackContext) {
        // Runs on the calling thread. The manager's preview is stopped first, and only then is the
        // view removed and cleaned up, so the next startPreview builds a new view.
        try {
            cameraManager.stopPreview(deviceId);
            
            // 清理预览视图
            CameraPreviewView previewView = previewViews.remove(deviceId);
            if (previewView != null) {
                previewView.cleanup();
            }
            
            callbackContext.success("预览停止成功");
        } catch (Exception e) {
            Log.e(TAG, "停止预览失败", e);
            callbackContext.error("停止预览失败: " + e.getMessage());
        }
    }

    /**
     * 拍照
     */
    private void takePicture(final String deviceId, JSONObject options, final CallbackContext callbackContext) {
        // Runs on the thread pool. The reply comes from the capture callback, whichever thread the
        // manager calls it on.
        cordova.getThreadPool().execute(() -> {
            try {
                int quality = 90;
                if (options != null) {
                    // The quality value goes straight to Bitmap.compress, which accepts 0 to 100.
                    // Any other value makes compress throw, and the inner catch reports it as a
                    // processing error.
                    quality = options.optInt("quality", 90);
                }

                // Effectively final copy so the anonymous callback below can read it.
                final int finalQuality = quality;

                // The outer catch reports only exceptions thrown while starting the capture.
                // Failures during conversion are handled inside onCaptureData.
                cameraManager.captureFrame(deviceId, new UVCCameraManager.CaptureDataCallback() {
                    @Override
                    public void onCaptureData(byte[] data, int width, int height, String cameraId) {
                        try {
                            // 转换NV21数据为Bitmap
                            Bitmap bitmap = UVCCameraManager.NV21Utils.nv21ToBitmap(data, width, height);

                            if (bitmap != null) {
                                // 转换为JPEG格式
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, finalQuality, baos);
                                byte[] jpegData = baos.toByteArray();

                                // 转换为Base64
                                String base64 = Base64.encodeToString(jpegData, Base64.NO_WRAP);

                                JSONObject result = new JSONObject();
                                // The base64 field holds a full data URL with the image/jpeg
                                // prefix, unlike captureNV21Data, which returns bare Base64 under
                                // data.
                                result.put("base64", "data:image/jpeg;base64," + base64);
                                result.put("width", width);
                                result.put("height", height);
                                result.put("cameraId", cameraId);

                                // The bitmap is recycled once its JPEG bytes are copied out.
                                // Closing a ByteArrayOutputStream has no effect, so the order here
                                // does not matter.
                                bitmap.recycle();
                                baos.close();
                                callbackContext.success(result);
                            } else {
                                callbackContext.error("图像转换失败");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "处理拍照数据失败", e);
                            callbackContext.error("处理拍照数据失败: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onCaptureError(String error, String cameraId) {
                        callbackContext.error("拍照失败: " + error);
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "拍照失败", e);
                callbackContext.error("拍照失败: " + e.getMessage());
            }
        });
    }

    /**
     * 拍照并保存到文件
     */
    private void takePictureToFile(final String deviceId, final String filePath, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(() -> {
            try {
                // 确保目标目录存在
                File file = new File(filePath);
                File parentDir = file.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }

                // 使用UVCCameraManager的takePicture方法保存，文件写完后才返回成功
                cameraManager.takePicture(deviceId, filePath, new UVCCameraManager.CaptureDataCallback() {
                    @Override
                    public void onCaptureData(byte[] data, int width, int height, String cameraId) {
                        // The byte array and size are ignored; only the requested path is echoed
                        // back.
                        callbackContext.success("图片保存成功: " + filePath);
                    }

                    @Override
                    public void onCaptureError(String error, String cameraId) {
                        callbackContext.error("保存图片失败: " + error);
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "保存图片失败", e);
                callbackContext.error("保存图片失败: " + e.getMessage());
            }
        });
    }

    /**
     * 获取NV21数据
     */
    private void captureNV21Data(final String deviceId, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(() -> {
            try {
                // Each request gets its own NV21CaptureCallback bound to this callback, which
                // replies with the raw frame as Base64.
                cameraManager.captureFrame(deviceId, new NV21CaptureCallback(callbackContext));
            } catch (Exception e) {
                Log.e(TAG, "获取NV21数据失败", e);
                callbackContext.error("获取NV21数据失败: " + e.getMessage());
            }
        });
    }

    /**
     * 获取支持的尺寸列表
     */
    private void getSupportedSizes(String deviceId, CallbackContext callbackContext) {
        try {
            // No id or connection check here. A null list throws in the loop and is reported
            // through the catch, while an empty list yields [].
            List<UVCCameraManager.SimpleSize> sizes = cameraManager.getSupportedSizes(deviceId);

            JSONArray sizesArray = new JSONArray();
            for (UVCCameraManager.SimpleSize size : sizes) {
                JSONObject sizeObj = new JSONObject();
                sizeObj.put("width", size.width);
                sizeObj.put("height", size.height);
                sizesArray.put(sizeObj);
            }
            
            callbackContext.success(sizesArray);
        } catch (Exception e) {
            Log.e(TAG, "获取支持尺寸失败", e);
            callbackContext.error("获取支持尺寸失败: " + e.getMessage());
        }
    }

    /**
     * 设置预览尺寸
     */
    private void setPreviewSize(String deviceId, int width, int height, CallbackContext callbackContext) {
        try {
            // Changes only the camera's size. Any cached preview view keeps its previous size,
            // whereas startPreview sizes both.
            boolean success = cameraManager.setPreviewSize(deviceId, width, height);
            if (success) {
                callbackContext.success("预览尺寸设置成功");
            } else {
                callbackContext.error("预览尺寸设置失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "设置预览尺寸失败", e);
            callbackContext.error("设置预览尺寸失败: " + e.getMessage());
        }
    }

    /**
     * 设置状态监听器
     */
    private void setStateListener(CallbackContext callbackContext) {
        // 保存回调，用于发送状态更新
        stateCallbackContext = callbackContext;
        // NO_RESULT with keepCallback leaves the JS callback open, so sendStateUpdate can post
        // repeated results to it.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * 设置错误监听器
     */
    private void setErrorListener(CallbackContext callbackContext) {
        // 保存回调，用于发送错误更新
        errorCallbackContext = callbackContext;
        // Kept open the same way so sendErrorUpdate can deliver any number of errors.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * 设置帧数据监听器
     */
    private void setFrameDataListener(final String deviceId, final CallbackContext callbackContext) {
        // 保存回调
        frameCallbackContexts.put(deviceId, callbackContext);

        // 设置摄像头的帧数据回调
        cameraManager.setFrameCallback(deviceId, new UVCCameraManager.FrameDataCallback() {
            // The context is looked up on every frame by the cameraId the manager reports, which
            // must match the deviceId used at registration. Removing the map entry stops delivery
            // even if the manager keeps calling.
            @Override
            public void onFrameData(byte[] frameData, int width, int height, String cameraId) {
                CallbackContext context = frameCallbackContexts.get(cameraId);
                if (context != null) {
                    try {
                        // 只发送部分帧数据，避免数据量过大
                        byte[] sampleData = new byte[Math.min(frameData.length, 1024)];
                        System.arraycopy(frameData, 0, sampleData, 0, sampleData.length);

                        String base64Data = Base64.encodeToString(sampleData, Base64.NO_WRAP);

                        JSONObject result = new JSONObject();
                        result.put("cameraId", cameraId);
                        result.put("width", width);
                        result.put("height", height);
                        result.put("dataSize", frameData.length);
                        result.put("sampleData", base64Data);
                        result.put("timestamp", System.currentTimeMillis());

                        // 发送结果
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                        pluginResult.setKeepCallback(true);
                        context.sendPluginResult(pluginResult);

                    } catch (Exception e) {
                        // Failures are only logged, and the callback stays open for later frames.
                        Log.e(TAG, "发送帧数据失败", e);
                    }
                }
            }
        });

        // Acknowledges registration without closing the callback, so each later frame can reuse
        // it.
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * 移除帧数据监听器
     */
    private void removeFrameDataListener(String deviceId, CallbackContext callbackContext) {
        // The map entry goes first, so a frame already in flight finds no context and is dropped,
        // and then the manager's callback is cleared with null.
        frameCallbackContexts.remove(deviceId);
        cameraManager.setFrameCallback(deviceId, null);
        callbackContext.success("帧数据监听器已移除");
    }

    /**
     * 获取预览图片
     */
    private void getPreviewImage(String deviceId, CallbackContext callbackContext) {
        // 返回当前帧的Base64图片
        takePicture(deviceId, null, callbackContext);
    }

    /**
     * 检查摄像头状态
     */
    private void checkCameraStatus(String deviceId, CallbackContext callbackContext) {
        try {
            // Returns the manager's status string unchanged as a plain string result.
            String status = cameraManager.checkCaptureStatus(deviceId);
            callbackContext.success(status);
        } catch (Exception e) {
            Log.e(TAG, "检查摄像头状态失败", e);
            callbackContext.error("检查摄像头状态失败: " + e.getMessage());
        }
    }

    /**
     * 释放资源
     */
    private void release(CallbackContext callbackContext) {
        // Order is views cleaned, then callbacks dropped, then the manager released. Because the
        // state and error contexts are null by then, events raised during the manager's release
        // are not forwarded.
        try {
            // 清理所有预览视图
            for (CameraPreviewView previewView : previewViews.values()) {
                previewView.cleanup();
            }
            previewViews.clear();

            // 清理回调
            frameCallbackContexts.clear();
            stateCallbackContext = null;
            errorCallbackContext = null;

            // 释放摄像头管理器
            if (cameraManager != null) {
                // cameraManager is not set to null, so later actions still reach execute's
                // isInitialized check on the released manager.
                cameraManager.release();
            }

            callbackContext.success("资源释放成功");
        } catch (Exception e) {
            Log.e(TAG, "释放资源失败", e);
            callbackContext.error("释放资源失败: " + e.getMessage());
        }
    }

    /**
     * 发送状态更新
     */
    private void sendStateUpdate(String state, UVCCameraManager.CameraInfo camera) {
        // Does nothing until setStateListener has run. Each update is a separate OK result with
        // keepCallback, so the same JS listener fires again.
        if (stateCallbackContext != null) {
            try {
                JSONObject stateUpdate = new JSONObject();
                stateUpdate.put("state", state);
                stateUpdate.put("camera", cameraInfoToJson(camera));
                // Milliseconds since the epoch, taken when the update is built here, not when the
                // manager saw the event.
                stateUpdate.put("timestamp", System.currentTimeMillis());

                PluginResult result = new PluginResult(PluginResult.Status.OK, stateUpdate);
                result.setKeepCallback(true);
                stateCallbackContext.sendPluginResult(result);
            } catch (Exception e) {
                Log.e(TAG, "发送状态更新失败", e);
            }
        }
    }

    /**
     * 发送错误更新
     */
    private void sendErrorUpdate(UVCCameraManager.CameraInfo camera, String error) {
        // Errors travel as OK results carrying an error field, so they reach the JS listener's
        // success handler, not its error handler.
        if (errorCallbackContext != null) {
            try {
                JSONObject errorUpdate = new JSONObject();
                errorUpdate.put("error", error);
                errorUpdate.put("camera", cameraInfoToJson(camera));
                errorUpdate.put("timestamp", System.currentTimeMillis());

                PluginResult result = new PluginResult(PluginResult.Status.OK, errorUpdate);
                result.setKeepCallback(true);
                errorCallbackContext.sendPluginResult(result);
            } catch (Exception e) {
                Log.e(TAG, "发送错误更新失败", e);
            }
        }
    }

    /**
     * 将CameraInfo转换为JSON
     */
    private JSONObject cameraInfoToJson(UVCCameraManager.CameraInfo camera) throws JSONException {
        // previewSize and usbDevice appear only when those fields are non-null, so JS must treat
        // both keys as optional.
        JSONObject json = new JSONObject();
        json.put("deviceId", camera.deviceId);
        json.put("deviceName", camera.deviceName);
        json.put("isConnected", camera.isConnected);

        if (camera.previewSize != null) {
            JSONObject previewSize = new JSONObject();
            previewSize.put("width", camera.previewSize.width);
            previewSize.put("height", camera.previewSize.height);
            json.put("previewSize", previewSize);
        }

        if (camera.usbDevice != null) {
            JSONObject deviceInfo = new JSONObject();
            // Numeric ids and class codes straight from the Android UsbDevice, with no lookup of
            // names.
            deviceInfo.put("vendorId", camera.usbDevice.getVendorId());
            deviceInfo.put("productId", camera.usbDevice.getProductId());
            deviceInfo.put("deviceClass", camera.usbDevice.getDeviceClass());
            deviceInfo.put("deviceSubclass", camera.usbDevice.getDeviceSubclass());
            json.put("usbDevice", deviceInfo);
        }

        return json;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "UVCCameraPlugin销毁");

        // 清理资源
        try {
            // Reuses release with a CallbackContext on a null web view whose error(String) and
            // no-argument success() do nothing. Any exception that escapes is only logged.
            release(new CallbackContext("cleanup", null) {
                @Override
                public void success() {}
                @Override
                public void error(String message) {}
            });
        } catch (Exception e) {
            Log.e(TAG, "销毁时清理资源失败", e);
        }
    }

}
