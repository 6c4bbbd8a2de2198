/*
 * Connects Cordova plugin requests to the Middleware SDK singleton and answers each request with
 * JSON, a string or a number. Most methods call the SDK and answer at once. Initialization,
 * activation, unbinding, pre-learning and learning progress are answered later: the request is
 * stored in a callback field, and middlewareCallback takes it from that field when the SDK event
 * fires. Activation results come back through onInit, so a pending activation keeps the init
 * request from being answered. Work that runs on ThreadPoolExecutorUtils posts its results back
 * through mainHandler. The USB camera methods read attached devices from UsbManager and treat -1
 * for both product and vendor id as automatic selection.
 */
package com.veldetra.osai;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OSAI中间件管理类
 * 封装所有SDK相关的业务逻辑
 */
public class OSAIMiddlewareManager {
    private static final String TAG = "OSAIMiddlewareManager";
    
    /**
     * Passed to the SDK builder in initialize and used to get the USB system service in the camera
     * list and selection methods.
     */
    private Context context;
    /**
     * Bound to the main looper, so any Runnable posted from a worker thread answers its Cordova
     * callback on the main thread.
     */
    private Handler mainHandler;
    
    // 回调上下文
    private CallbackContext initCallback;
    /**
     * Set by learnProduct and read by onLoadProgressChange. It is never cleared in this class, so
     * later type-1 progress events go to the most recent learn request.
     */
    private CallbackContext learnCallback;
    private CallbackContext recognizeCallback;
    /**
     * Holds the unbind request between unbindDevice and onUnbindDevice. Each path that answers it
     * clears it afterwards.
     */
    private CallbackContext unbindCallback;
    /**
     * While this is non-null, onInit treats its event as the result of an activation and does not
     * answer initCallback.
     */
    private CallbackContext activateCallback;
    /**
     * Set by preLearnProducts before the worker starts, so onPreLearn can find it. onPreLearn
     * clears it after answering.
     */
    private CallbackContext preLearnCallback;

    /**
     * 构造函数
     */
    public OSAIMiddlewareManager(Context context) {
        this.context = context;
        // Created once per manager and shared by every method that posts from a worker thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 中间件回调实现
     */
    private final MiddlewareEventCallback middlewareCallback = new MiddlewareEventCallback() {
        // Reports the outcome of initialization, and also of activation, since activateDevice's
        // result arrives here too. It builds one JSON object with the code and readiness, then
        // adds either success details or a failure message chosen by code. That object answers
        // initCallback only when no activation is pending. A pending activation gets its own
        // answer derived from the same code. Each callback field is cleared after it is answered,
        // so a later onInit cannot answer the same request twice.
        @Override
        public void onInit(int exceptionCode) {
            Log.d(TAG, "onInit called with exceptionCode: " + exceptionCode);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("code", exceptionCode);
                
                // 检查 Middleware 状态
                try {
                    // Readiness is read inside its own try, so a failure here leaves isReady false
                    // and the rest of the object is still built.
                    boolean isMiddlewareReady = Middleware.isReady();
                    jsonObject.put("isReady", isMiddlewareReady);
                } catch (Exception e) {
                    Log.e(TAG, "Error checking Middleware.isReady(): " + e.getMessage());
                    jsonObject.put("isReady", false);
                }
                
                // Code 0 is the only success path. Every other code sets success to false and goes
                // through the message selection below.
                if (exceptionCode == 0) {
                    jsonObject.put("success", true);
                    jsonObject.put("message", "初始化成功");
                    
                    // 获取额外信息
                    try {
                        // The extra details are best effort. Any exception is logged, and the
                        // object is still sent, just without those keys.
                        Middleware middleware = Middleware.getInstance();
                        if (middleware != null) {
                            jsonObject.put("modelVersion", middleware.getModelVersion());
                            jsonObject.put("deviceSerial", middleware.getDeviceSerial());
                            
                            MiddlewareInfo middlewareInfo = middleware.getMiddlewareInfo();
                            if (middlewareInfo != null) {
                                // SimpleDateFormat.format accepts a Number and reads it as epoch
                                // milliseconds, so the numeric expiry becomes a yyyy-MM-dd string.
                                jsonObject.put("expireTime", new SimpleDateFormat("yyyy-MM-dd")
                                    .format(middlewareInfo.getExpireTime()));
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting middleware info: " + e.getMessage());
                    }
                } else {
                    jsonObject.put("success", false);
                    
                    // 特殊处理：错误码1表示设备未激活或已过期
                    if (exceptionCode == 1) {
                        // 获取过期时间和当前状态
                        try {
                            Middleware middleware = Middleware.getInstance();
                            if (middleware != null) {
                                MiddlewareInfo middlewareInfo = middleware.getMiddlewareInfo();
                                // For code 1, the expiry tells the two cases apart. An expiry of
                                // exactly 0 gives the not-activated message. Any other value, or
                                // missing info, gives the expired message.
                                if (middlewareInfo != null && middlewareInfo.getExpireTime() == 0) {
                                    jsonObject.put("message", "设备未激活,请激活");
                                } else {
                                    jsonObject.put("message", "设备已过期,请激活");
                                }
                                // qrCode holds fixed placeholder text, not image data.
                                // getAgentQRCode is the method that returns an actual image.
                                jsonObject.put("qrCode", "需要获取二维码");
                                jsonObject.put("deviceSerial", middleware.getDeviceSerial());
                                if (middlewareInfo != null) {
                                    jsonObject.put("expireTime", new SimpleDateFormat("yyyy-MM-dd")
                                        .format(middlewareInfo.getExpireTime()));
                                }
                            } else {
                                // Without an SDK instance there is no expiry to check, so the
                                // not-activated message is used.
                                jsonObject.put("message", "设备未激活,请激活");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error getting expire info: " + e.getMessage());
                            jsonObject.put("message", "设备未激活,请激活");
                        }
                    } else if (exceptionCode == 7) {
                        jsonObject.put("message", "无效激活码");
                    } else {
                        // Any code other than 0, 1 and 7 lands here, with the raw code appended to
                        // the message text.
                        jsonObject.put("message", "服务器异常或未连接网络: " + exceptionCode);
                    }
                    
                    Log.e(TAG, "初始化失败，错误码: " + exceptionCode + ", 返回数据: " + jsonObject.toString());
                }
                
                // 处理初始化回调 - 只有在没有待处理的激活请求时才调用
                if (initCallback != null && activateCallback == null) {
                    // The init request is answered once and then cleared. If an activation was
                    // pending, initCallback is not answered or cleared here. It stays stored until
                    // a later onInit arrives with no activation pending.
                    sendSuccessResult(initCallback, jsonObject);
                    initCallback = null;
                }
                
                // 处理激活回调
                if (activateCallback != null) {
                    // 如果是激活回调，发送实际的激活成功结果
                    if (exceptionCode == 0) {
                        // A successful activation gets a fresh object instead of jsonObject,
                        // holding only success, message, serial and readiness.
                        JSONObject activationResult = new JSONObject();
                        activationResult.put("success", true);
                        activationResult.put("message", "设备激活成功");
                        
                        // 获取激活后的设备信息
                        try {
                            Middleware middleware = Middleware.getInstance();
                            if (middleware != null) {
                                activationResult.put("deviceSerial", middleware.getDeviceSerial());
                                activationResult.put("isReady", Middleware.isReady());
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error getting activation info: " + e.getMessage());
                        }
                        
                        // Activation success goes through the success channel as JSON, while
                        // activation failure below goes through error as a plain string.
                        sendSuccessResult(activateCallback, activationResult);
                    } else {
                        // 激活失败时返回上面生成的错误信息
                        String errorMessage = jsonObject.optString("message", "激活失败");
                        // Failure reuses the message chosen above for this code; for example, code
                        // 7 sends the invalid activation code text. The default text is used only
                        // if no message key was set.
                        activateCallback.error(errorMessage);
                    }
                    // Cleared on both outcomes, so the next onInit goes to initCallback again.
                    activateCallback = null;
                }
                
            } catch (JSONException e) {
                // A JSON error fails every pending request, init and activation alike, and clears
                // each one so none is left waiting.
                Log.e(TAG, "onInit JSON error: " + e.getMessage());
                if (initCallback != null) {
                    initCallback.error("Init callback JSON error: " + e.getMessage());
                    initCallback = null;
                }
                if (activateCallback != null) {
                    activateCallback.error("激活处理出错: " + e.getMessage());
                    activateCallback = null;
                }
            }
        }

        @Override
        public void onClearFeature() {
            // Passes no callback context, so sendSuccessMessage sends nothing. clearAllFeatures
            // has already answered its caller when it made the request.
            sendSuccessMessage(null, "清空完成");
        }

        // Forwards progress only for type 1, and only while a learn request is pending. Other
        // types are built into JSON and then dropped.
        @Override
        public void onLoadProgressChange(int progress, int type) {
            JSONObject result = new JSONObject();
            try {
                result.put("progress", progress);
                result.put("type", type);
                
                if (type == 1 && learnCallback != null) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                    // Keeping the callback open lets every progress event reach the same
                    // JavaScript callback, instead of closing it after the first.
                    pluginResult.setKeepCallback(true);
                    learnCallback.sendPluginResult(pluginResult);
                }
            } catch (JSONException e) {
                Log.e(TAG, "onLoadProgressChange JSON error: " + e.getMessage());
            }
        }

        // Answers the pending unbind request with a success flag, the error code and a message. On
        // success it also adds the readiness and formatted expiry read after unbinding. Failed
        // unbinds still go through the success channel, so callers must check the success key
        // rather than the channel.
        @Override
        public void onUnbindDevice(boolean success, int errorCode) {
            JSONObject result = new JSONObject();
            try {
                result.put("success", success);
                result.put("errorCode", errorCode);
                
                if (success) {
                    result.put("message", "解绑成功");
                    // 获取解绑后的设备信息
                    result.put("isReady", Middleware.isReady());
                    // Reads expiry from the SDK after the unbind, so the value reflects the device
                    // state that results from it.
                    MiddlewareInfo middlewareInfo = Middleware.getInstance().getMiddlewareInfo();
                    result.put("expireTime", new SimpleDateFormat("yyyy-MM-dd")
                        .format(middlewareInfo.getExpireTime()));
                } else {
                    result.put("message", "解绑失败,错误码:" + errorCode);
                }
                
                // With no pending request, the event is only logged and the built result is
                // discarded.
                if (unbindCallback != null) {
                    sendSuccessResult(unbindCallback, result);
                    unbindCallback = null;
                } else {
                    Log.w(TAG, "onUnbindDevice: 没有找到解绑回调");
                }
            } catch (JSONException e) {
                Log.e(TAG, "onUnbindDevice JSON error: " + e.getMessage());
                if (unbindCallback != null) {
                    unbindCallback.error("解绑回调JSON错误: " + e.getMessage());
                    unbindCallback = null;
                }
            }
        }

        // A negative result becomes an error message with the raw value. Zero or a positive value
        // is the count of products pre-learned; for example, 12 gives a message about 12 products.
        // Both cases go out through the success channel with the raw result included.
        @Override
        public void onPreLearn(int result) {
            JSONObject resultJson = new JSONObject();
            try {
                resultJson.put("result", result);
                if (result < 0) {
                    resultJson.put("message", "错误:" + result);
                } else {
                    resultJson.put("message", "预学习" + result + "个商品");
                }
                // sendSuccessResult ignores a null context, so an event with no pending request is
                // dropped. The field is then cleared either way.
                sendSuccessResult(preLearnCallback, resultJson);
                preLearnCallback = null;
            } catch (JSONException e) {
                Log.e(TAG, "onPreLearn JSON error: " + e.getMessage());
            }
        }
    };

    /**
     * 初始化SDK
     */
    public void initialize(JSONObject options, CallbackContext callbackContext) {
        // Stores callbackContext as initCallback, so the answer normally comes later from onInit.
        // Only an exception while building or starting the SDK answers it directly here.
        try {
            // 保存回调上下文
            this.initCallback = callbackContext;
            
            Log.d(TAG, "开始初始化SDK，配置: " + options.toString());
            
            // 构建配置
            boolean openCamera = options.optBoolean("openCamera", false);
            boolean enableProbation = options.optBoolean("enableProbation", true);
            
            Log.d(TAG, "配置参数 - openCamera: " + openCamera + ", enableProbation: " + enableProbation);
            
            // The builder wires this manager's context and middlewareCallback into the SDK, which
            // drives every event method above. VID and PID are fixed literals, and openCamera
            // comes from the options with a default of false.
            Middleware.ConfigBuilder configBuilder = new Middleware.ConfigBuilder()
                    .setContext(context)
                    .setVid("7sK3")  // 设置VID
                    .setPid("03")  // 设置PID
                    .setCallback(middlewareCallback)
                    .setOpenCamera(openCamera);
            
            Log.d(TAG, "调用 Middleware.initialize...");
            // 初始化SDK
            Middleware.initialize(configBuilder.build());
            
            // 初始化SDK后立即获取设备过期信息
            Log.d(TAG, "调用 getDeviceExpireTime...");
            // Runs right after initialize and assumes getInstance now returns an instance. An
            // exception here is reported through the catch below.
            Middleware.getInstance().getDeviceExpireTime();
            
            Log.d(TAG, "初始化方法调用完成，等待回调...");
            
        } catch (Exception e) {
            Log.e(TAG, "Initialize error: " + e.getMessage(), e);
            callbackContext.error("Initialize failed: " + e.getMessage());
        }
    }

    /**
     * 激活设备
     */
    public void activateDevice(String activationCode, CallbackContext callbackContext) {
        // Activation has two steps: this method only sends the code, and onInit later delivers the
        // outcome to activateCallback.
        Log.d(TAG, "激活设备请求，激活码: " + activationCode);
        try {
            // 检查 Middleware 是否已初始化
            Middleware middleware = Middleware.getInstance();
            // A null instance means initialize has not run. The request is rejected before
            // activateCallback is overwritten, so any activation already pending keeps its
            // callback.
            if (middleware == null) {
                Log.e(TAG, "Middleware未初始化，无法激活设备");
                callbackContext.error("SDK未初始化，请先初始化SDK");
                return;
            }
            
            // 保存激活回调，等待 onInit 回调结果
            this.activateCallback = callbackContext;
            
            // 调用激活方法，结果通过 onInit 回调返回
            middleware.activationDevice(activationCode);
            Log.d(TAG, "激活请求已发送，等待回调结果...");
            
        } catch (Exception e) {
            Log.e(TAG, "Activate device error: " + e.getMessage(), e);
            // If activationDevice throws synchronously, the caller is answered here and the
            // pending field is cleared, so onInit will not answer the same request a second time.
            callbackContext.error("激活失败: " + e.getMessage());
            // 清理回调引用
            this.activateCallback = null;
        }
    }

    /**
     * 获取设备过期时间
     */
    public void getDeviceExpireTime(CallbackContext callbackContext) {
        // Only triggers the SDK query and answers at once. The success text confirms that the
        // request was issued, not what it returned; none of its data comes back through this
        // callback.
        try {
            Middleware middleware = Middleware.getInstance();
            if (middleware == null) {
                callbackContext.error("SDK未初始化，请先初始化SDK");
                return;
            }
            middleware.getDeviceExpireTime();
            // 这里返回成功表示请求已发送
            callbackContext.success("获取设备信息请求已发送");
        } catch (Exception e) {
            Log.e(TAG, "Get device expire time error: " + e.getMessage());
            callbackContext.error("获取设备信息失败: " + e.getMessage());
        }
    }

    /**
     * 学习商品
     */
    public void learnProduct(String sku, CallbackContext callbackContext) {
        try {
            // Stored so onLoadProgressChange can stream progress to it. On success this method
            // sends nothing itself, and the request stays open for those events.
            this.learnCallback = callbackContext;
            
            Middleware.getInstance().update(sku);
            
        } catch (Exception e) {
            Log.e(TAG, "Learn product error: " + e.getMessage());
            callbackContext.error("学习失败: " + e.getMessage());
        }
    }


    /**
     * 识别商品
     */
    public void recognizeProducts(CallbackContext callbackContext) {
        try {
            // recognize runs on the calling thread. Its SKUs are copied in order into a JSON
            // array, so an empty array answers [].
            String[] recognizedSkus = Middleware.getInstance().recognize();
            JSONArray result = new JSONArray();
            
            for (String sku : recognizedSkus) {
                result.put(sku);
            }
            
            callbackContext.success(result);
            
        } catch (Exception e) {
            Log.e(TAG, "Recognize products error: " + e.getMessage());
            callbackContext.error("识别失败: " + e.getMessage());
        }
    }

    /**
     * 删除商品
     */
    public void deleteProduct(String sku, CallbackContext callbackContext) {
        try {
            // A null or empty sku clears every feature instead of deleting one. Success is
            // reported as soon as the SDK call returns.
            if (sku == null || sku.isEmpty()) {
                // 清空所有特征
                Middleware.getInstance().clearFeature();
            } else {
                // 删除特定商品
                Middleware.getInstance().delete(sku);
            }
            
            callbackContext.success("删除成功");
            
        } catch (Exception e) {
            Log.e(TAG, "Delete product error: " + e.getMessage());
            callbackContext.error("删除失败: " + e.getMessage());
        }
    }

    /**
     * 清空所有特征
     */
    public void clearAllFeatures(CallbackContext callbackContext) {
        // Answers immediately. onClearFeature fires later with no context, so it adds no second
        // answer.
        try {
            Middleware.getInstance().clearFeature();
            // 异步回调已在 onClearFeature 中处理，这里返回成功表示请求已发送
            callbackContext.success("清空请求已发送");
        } catch (Exception e) {
            Log.e(TAG, "Clear all features error: " + e.getMessage());
            callbackContext.error("清空失败: " + e.getMessage());
        }
    }

    /**
     * 设置识别区域
     */
    public void setCropArea(JSONObject cropArea, CallbackContext callbackContext) {
        try {
            // The eight corner coordinates are read with getInt, which throws when a key is
            // missing or cannot be converted to an int. The catch turns that into an error before
            // anything reaches the SDK.
            CropArea area = new CropArea(
                cropArea.getInt("topLeftX"),
                cropArea.getInt("topLeftY"),
                cropArea.getInt("topRightX"),
                cropArea.getInt("topRightY"),
                cropArea.getInt("bottomLeftX"),
                cropArea.getInt("bottomLeftY"),
                cropArea.getInt("bottomRightX"),
                cropArea.getInt("bottomRightY")
            );
            
            // Width and height are also required keys. They are set after construction rather than
            // passed to the constructor.
            area.setAreaWidth(cropArea.getInt("areaWidth"));
            area.setAreaHeight(cropArea.getInt("areaHeight"));
            
            Middleware.getInstance().setCropArea(area);
            
            callbackContext.success("设置识别区域成功");
            
        } catch (Exception e) {
            Log.e(TAG, "Set crop area error: " + e.getMessage());
            callbackContext.error("设置识别区域失败: " + e.getMessage());
        }
    }

    /**
     * 获取识别区域
     */
    public void getCropArea(CallbackContext callbackContext) {
        try {
            // Uses the same ten keys as setCropArea, so the object returned here can be passed
            // back to setCropArea unchanged.
            CropArea area = Middleware.getInstance().getCropArea();
            
            JSONObject result = new JSONObject();
            result.put("topLeftX", area.getTopLeftX());
            result.put("topLeftY", area.getTopLeftY());
            result.put("topRightX", area.getTopRightX());
            result.put("topRightY", area.getTopRightY());
            result.put("bottomLeftX", area.getBottomLeftX());
            result.put("bottomLeftY", area.getBottomLeftY());
            result.put("bottomRightX", area.getBottomRightX());
            result.put("bottomRightY", area.getBottomRightY());
            result.put("areaWidth", area.getAreaWidth());
            result.put("areaHeight", area.getAreaHeight());
            
            callbackContext.success(result);
            
        } catch (Exception e) {
            Log.e(TAG, "Get crop area error: " + e.getMessage());
            callbackContext.error("获取识别区域失败: " + e.getMessage());
        }
    }

    /**
     * 设置摄像头模式
     */
    public void setCameraMode(String mode, CallbackContext callbackContext) {
        // Maps the three accepted strings to SDK selection rules. Any other value, including a
        // different letter case, is rejected before the SDK is touched. A null mode throws in the
        // switch and is reported by the catch.
        try {
            CameraManager.SelectionRule rule;
            switch (mode) {
                case "AUTO":
                    rule = CameraManager.SelectionRule.AUTO;
                    break;
                case "USB":
                    rule = CameraManager.SelectionRule.USB;
                    break;
                case "ANDROID":
                    rule = CameraManager.SelectionRule.ANDROID;
                    break;
                default:
                    callbackContext.error("不支持的摄像头模式: " + mode);
                    return;
            }
            
            // The two preview display calls run only if the SDK accepts the rule. A false return
            // skips them and reports failure.
            boolean success = Middleware.getInstance().setCameraSelectionRule(rule);
            if (success) {
                Middleware.getInstance().setPreviewDisplay(null);
                Middleware.getInstance().removePreviewDisplay(null);
                callbackContext.success("设置摄像头模式成功: " + mode);
            } else {
                callbackContext.error("设置摄像头模式失败");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Set camera mode error: " + e.getMessage());
            callbackContext.error("设置摄像头模式失败: " + e.getMessage());
        }
    }

    /**
     * 设置摄像头亮度
     */
    public void setCameraBrightness(int brightness, CallbackContext callbackContext) {
        try {
            // 确保亮度值在有效范围内
            int validBrightness = Math.min(100, Math.max(0, brightness));
            Middleware.getInstance().setCameraBrightness(validBrightness);
            callbackContext.success("设置亮度成功: " + validBrightness);
            
        } catch (Exception e) {
            Log.e(TAG, "Set camera brightness error: " + e.getMessage());
            callbackContext.error("设置亮度失败: " + e.getMessage());
        }
    }

    /**
     * 获取摄像头亮度
     */
    public void getCameraBrightness(CallbackContext callbackContext) {
        try {
            int brightness = Middleware.getInstance().getCameraBrightness();
            // Sent as a bare integer through Cordova's int success.
            callbackContext.success(brightness);
            
        } catch (Exception e) {
            Log.e(TAG, "Get camera brightness error: " + e.getMessage());
            callbackContext.error("获取亮度失败: " + e.getMessage());
        }
    }

    /**
     * 解绑设备
     */
    public void unbindDevice(CallbackContext callbackContext) {
        try {
            // A device on probation is refused before unbindCallback is set, so no pending request
            // is left behind.
            if (Middleware.getInstance().isProbation()) {
                callbackContext.error("设备试用中,无法解绑");
                return;
            }
            
            // Stored before unbind is called, so onUnbindDevice finds it even if the event fires
            // during that call.
            this.unbindCallback = callbackContext;
            Middleware.getInstance().unbind();
            // 异步回调已在 onUnbindDevice 中处理
            
        } catch (Exception e) {
            Log.e(TAG, "Unbind device error: " + e.getMessage());
            callbackContext.error("解绑失败: " + e.getMessage());
            this.unbindCallback = null;
        }
    }

    /**
     * 导出数据
     */
    public void exportData(String filePath, CallbackContext callbackContext) {
        try {
            File file = new File(filePath);
            // packFeature writes to the given path. Only its boolean return decides success or
            // failure, and the path is echoed back on success.
            boolean result = Middleware.getInstance().packFeature(file);
            
            if (result) {
                callbackContext.success("导出成功: " + filePath);
            } else {
                callbackContext.error("导出失败");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Export data error: " + e.getMessage());
            callbackContext.error("导出失败: " + e.getMessage());
        }
    }

    /**
     * 导入数据
     */
    public void importData(String filePath, boolean overwrite, CallbackContext callbackContext) {
        try {
            File file = new File(filePath);
            // overwrite is passed straight to the SDK. The returned int is either a negative
            // status code or the number of imported entries.
            int result = Middleware.getInstance().unpackFeature(file, overwrite);
            
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("result", result);
            
            // Codes -1 to -4 get fixed messages. Any other value, including 0 or another negative,
            // is shown as a count; for example, 25 gives an imported-25 message. Every case goes
            // back through the success channel, so callers must check result.
            switch (result) {
                case -1:
                    jsonResult.put("message", "未激活");
                    break;
                case -2:
                    jsonResult.put("message", "文件不存在");
                    break;
                case -3:
                    jsonResult.put("message", "解压失败");
                    break;
                case -4:
                    jsonResult.put("message", "版本不一致");
                    break;
                default:
                    jsonResult.put("message", "导入" + result + "条");
                    break;
            }
            
            callbackContext.success(jsonResult);
            
        } catch (Exception e) {
            Log.e(TAG, "Import data error: " + e.getMessage());
            callbackContext.error("导入失败: " + e.getMessage());
        }
    }

    /**
     * 检查是否有新模型
     */
    public void hasNewModel(CallbackContext callbackContext) {
        try {
            boolean hasNew = Middleware.getInstance().hasNewModel();
            // The boolean is sent as 1 or 0 because Cordova's success accepts an int, not a
            // boolean.
            callbackContext.success(hasNew ? 1 : 0);
            
        } catch (Exception e) {
            Log.e(TAG, "Has new model error: " + e.getMessage());
            callbackContext.error("检查新模型失败: " + e.getMessage());
        }
    }

    /**
     * 升级模型
     */
    public void upgradeModel(CallbackContext callbackContext) {
        try {
            // Checks hasNewModel first, so a call with nothing to upgrade returns an error instead
            // of starting an upgrade. Success only means the upgrade was started.
            if (Middleware.getInstance().hasNewModel()) {
                Middleware.getInstance().upgradeModel();
                // 这里返回成功表示升级请求已发送
                callbackContext.success("开始升级模型");
            } else {
                callbackContext.error("无需更新");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Upgrade model error: " + e.getMessage());
            callbackContext.error("升级模型失败: " + e.getMessage());
        }
    }

    /**
     * 预学习商品
     */
    public void preLearnProducts(JSONArray products, CallbackContext callbackContext) {
        // onPreLearn answers this request with the SDK's result.
        preLearnCallback = callbackContext;
        // Parsing and the SDK call run on a worker thread, so this method returns with no
        // immediate answer. onPreLearn answers on success, and the catch below answers on failure.
        ThreadPoolExecutorUtils.executeOnOther(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Product> productList = new ArrayList<>();
                    
                    // Every entry needs a sku, because getString throws without one. One bad entry
                    // aborts the whole batch before preLearn is called.
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject productJson = products.getJSONObject(i);
                        String sku = productJson.getString("sku");
                        // A missing name falls back to the sku, so {"sku":"A1"} becomes a Product
                        // with A1 as both sku and name.
                        String name = productJson.optString("name", sku);
                        
                        productList.add(new Product(sku, name));
                    }
                    
                    Middleware.getInstance().preLearn(productList);
                    
                } catch (Exception e) {
                    Log.e(TAG, "Pre learn products error: " + e.getMessage());
                    // The error is posted to the main looper, the same way syncData and
                    // takeSnapshot deliver results from their workers.
                    mainHandler.post(() -> callbackContext.error("预学习失败: " + e.getMessage()));
                }
            }
        });
    }

    /**
     * 撤销学习
     */
    public void revokeLearn(String sku, CallbackContext callbackContext) {
        try {
            // revoke runs synchronously, and success is sent as soon as it returns without
            // throwing.
            Middleware.getInstance().revoke(sku);
            callbackContext.success("撤销学习成功");
            
        } catch (Exception e) {
            Log.e(TAG, "Revoke learn error: " + e.getMessage());
            callbackContext.error("撤销学习失败: " + e.getMessage());
        }
    }

    /**
     * 获取设备信息
     */
    public void getDeviceInfo(CallbackContext callbackContext) {
        // Collects serial, readiness, model version, expiry and probation into one object. If any
        // step throws, the whole object is discarded and only an error is sent.
        try {
            JSONObject deviceInfo = new JSONObject();
            
            // 获取设备序列号
            String deviceSerial = Middleware.getInstance().getDeviceSerial();
            deviceInfo.put("deviceSerial", deviceSerial);
            
            // 检查是否就绪
            boolean isReady = Middleware.isReady();
            deviceInfo.put("isReady", isReady);
            
            // 获取模型版本
            String modelVersion = Middleware.getInstance().getModelVersion();
            deviceInfo.put("modelVersion", modelVersion);
            
            // 获取过期时间
            MiddlewareInfo middlewareInfo = Middleware.getInstance().getMiddlewareInfo();
            // Uses the same yyyy-MM-dd formatting of the numeric expiry as onInit and
            // onUnbindDevice.
            String expiredTime = new SimpleDateFormat("yyyy-MM-dd").format(middlewareInfo.getExpireTime());
            deviceInfo.put("expireTime", expiredTime);
            
            // 检查是否在试用期
            boolean isProbation = Middleware.getInstance().isProbation();
            deviceInfo.put("isProbation", isProbation);
            
            callbackContext.success(deviceInfo);
            
        } catch (Exception e) {
            Log.e(TAG, "Get device info error: " + e.getMessage());
            callbackContext.error("获取设备信息失败: " + e.getMessage());
        }
    }

    /**
     * 获取模型版本
     */
    public void getModelVersion(CallbackContext callbackContext) {
        try {
            String version = Middleware.getInstance().getModelVersion();
            callbackContext.success(version);
            
        } catch (Exception e) {
            Log.e(TAG, "Get model version error: " + e.getMessage());
            callbackContext.error("获取模型版本失败: " + e.getMessage());
        }
    }

    /**
     * 检查SDK是否就绪
     */
    public void isReady(CallbackContext callbackContext) {
        try {
            boolean ready = Middleware.isReady();
            // Readiness is sent as 1 or 0, the same as hasNewModel.
            callbackContext.success(ready ? 1 : 0);
            
        } catch (Exception e) {
            Log.e(TAG, "Is ready error: " + e.getMessage());
            callbackContext.error("检查就绪状态失败: " + e.getMessage());
        }
    }

    /**
     * 启动服务器
     */
    public void startServer(boolean autoStart, CallbackContext callbackContext) {
        try {
            // autoStart is forwarded unchanged, and success is reported as soon as startServer
            // returns.
            Middleware.getInstance().startServer(autoStart);
            callbackContext.success("启动服务器成功");
        } catch (Exception e) {
            Log.e(TAG, "Start server error: " + e.getMessage());
            callbackContext.error("启动服务器失败: " + e.getMessage());
        }
    }

    /**
     * 停止服务器
     */
    public void stopServer(CallbackContext callbackContext) {
        try {
            Middleware.getInstance().stopServer();
            callbackContext.success("停止服务器成功");
        } catch (Exception e) {
            Log.e(TAG, "Stop server error: " + e.getMessage());
            callbackContext.error("停止服务器失败: " + e.getMessage());
        }
    }

    /**
     * 同步数据
     */
    public void syncData(String ip, CallbackContext callbackContext) {
        // The SDK call runs on a worker thread. Both outcomes, and any exception, are posted back
        // through mainHandler, so the callback is always answered from the main looper.
        ThreadPoolExecutorUtils.executeOnOther(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean result = Middleware.getInstance().syncData(ip);
                    // 在主线程返回同步结果
                    mainHandler.post(() -> {
                        // Only the boolean returned by syncData decides between the two answers.
                        if (result) {
                            callbackContext.success("同步成功");
                        } else {
                            callbackContext.error("同步失败");
                        }
                    });
                    
                } catch (Exception e) {
                    Log.e(TAG, "Sync data error: " + e.getMessage());
                    mainHandler.post(() -> callbackContext.error("同步失败: " + e.getMessage()));
                }
            }
        });
    }

    /**
     * 获取设备代理二维码
     */
    public void getAgentQRCode(CallbackContext callbackContext) {
        // Runs on the calling thread, unlike takeSnapshot. A null bitmap gives an error; otherwise
        // the image is returned as base64 PNG with its width and height.
        try {
            // 返回代理二维码图片的base64(PNG)，没有二维码时返回错误
            Bitmap bitmap = Middleware.getInstance().getAgentQRCode();
            if (bitmap == null) {
                sendErrorResult(callbackContext, "没有代理二维码");
                return;
            }
            JSONObject result = new JSONObject();
            // The bitmap is still in use after encoding, because its dimensions are read next, so
            // it is not recycled here.
            result.put("base64Image", convertBitmapToBase64(bitmap));
            result.put("width", bitmap.getWidth());
            result.put("height", bitmap.getHeight());
            result.put("format", "PNG");
            sendSuccessResult(callbackContext, result);
        } catch (Exception e) {
            Log.e(TAG, "Get agent QR code error: " + e.getMessage());
            callbackContext.error("获取代理二维码失败: " + e.getMessage());
        }
    }

    /**
     * 获取预览尺寸
     */
    public Size getPreviewSize() {
        // Falls back to 640x480 only when the SDK call throws. A null return is passed through
        // unchanged.
        try {
            return Middleware.getInstance().getPreviewSize();
        } catch (Exception e) {
            Log.e(TAG, "Get preview size error: " + e.getMessage());
            return new Size(640, 480); // 默认尺寸
        }
    }

    /**
     * 拍照功能 - 拍摄当前摄像头画面并返回base64格式图片
     */
    public void takeSnapshot(CallbackContext callbackContext) {
        // Checks the camera on the calling thread, then captures and encodes on a worker thread.
        // Every answer from the worker, success or failure, is posted to the main looper.
        try {
            // 检查摄像头是否已打开
            if (!isCameraOpen()) {
                // isCameraOpen also returns false when its own query throws, so that case gets
                // this message too.
                sendErrorResult(callbackContext, "摄像头未打开，无法拍照");
                return;
            }
            
            // 在异步线程中执行拍照操作
            ThreadPoolExecutorUtils.executeOnOther(new Runnable() {
                // Capture and PNG encoding happen off the caller's thread. Only the finished
                // string and the dimensions cross to the main looper.
                @Override
                public void run() {
                    try {
                        // 调用SDK拍照方法
                        Bitmap bitmap = Middleware.getInstance().snapshot();
                        
                        if (bitmap != null) {
                            // 转换为base64
                            String base64Image = convertBitmapToBase64(bitmap);
                            // Read now: the bitmap is recycled before the posted task runs.
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            
                            // The lambda captures only the string and the two ints, never the
                            // bitmap, which is why recycling right after posting is allowed.
                            mainHandler.post(() -> {
                                try {
                                    JSONObject result = new JSONObject();
                                    result.put("base64Image", base64Image);
                                    result.put("width", width);
                                    result.put("height", height);
                                    result.put("format", "PNG");
                                    sendSuccessResult(callbackContext, result);
                                } catch (JSONException e) {
                                    sendErrorResult(callbackContext, "创建结果数据失败: " + e.getMessage());
                                }
                            });
                            
                            // 释放bitmap内存
                            bitmap.recycle();
                        } else {
                            // A null bitmap from snapshot is reported as a failed capture rather
                            // than an exception.
                            mainHandler.post(() -> sendErrorResult(callbackContext, "拍照失败，未获取到图片数据"));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Take snapshot error: " + e.getMessage(), e);
                        mainHandler.post(() -> sendErrorResult(callbackContext, "拍照失败: " + e.getMessage()));
                    }
                }
            });
            
        } catch (Exception e) {
            Log.e(TAG, "Take snapshot error: " + e.getMessage(), e);
            // Only an exception thrown while scheduling the work reaches this catch. Failures
            // inside run are handled there.
            sendErrorResult(callbackContext, "拍照失败: " + e.getMessage());
        }
    }
    
    /**
     * 将Bitmap转换为Base64字符串
     */
    private String convertBitmapToBase64(Bitmap bitmap) {
        // Compresses to PNG in memory and encodes the bytes as a single base64 string, which both
        // image methods place under base64Image.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] byteArray = outputStream.toByteArray();
        // Base64.DEFAULT inserts line breaks into long output, so anything that receives the
        // string must accept newlines inside it.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
    
    /**
     * 检查摄像头是否已打开
     */
    public boolean isCameraOpen() {
        // Any exception, including a missing SDK instance, is read as a closed camera instead of
        // being passed on.
        try {
            // 通过SDK检查摄像头状态
            return Middleware.getInstance().isCameraOpen();
        } catch (Exception e) {
            Log.e(TAG, "Is camera open error: " + e.getMessage());
            return false;
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        try {
            // getInstance is checked first, so calling release before initialize does nothing.
            // Errors are only logged, and no result is sent to any caller.
            if (Middleware.getInstance() != null) {
                Middleware.getInstance().release();
            }
        } catch (Exception e) {
            Log.e(TAG, "Release error: " + e.getMessage());
        }
    }

    /**
     * A null context is skipped silently. This helper never clears a callback field; each caller
     * does that itself after the call.
     */
    private void sendSuccessResult(CallbackContext callbackContext, JSONObject result) {
        if (callbackContext != null) {
            Log.d(TAG, "[INFO] 操作成功: " + result.toString());
            Log.d(TAG, "发送成功结果到前端: " + result.toString());
            callbackContext.success(result);
            Log.d(TAG, "成功回调已发送");
        }
    }

    /**
     * Used only by onClearFeature, which passes null, so in the shown code it never sends
     * anything.
     */
    private void sendSuccessMessage(CallbackContext callbackContext, String message) {
        if (callbackContext != null) {
            Log.d(TAG, "[INFO] 操作成功: " + message);
            callbackContext.success(message);
        }
    }

    /**
     * Like the success helpers, it ignores a null context, and the error is logged before it is
     * sent.
     */
    private void sendErrorResult(CallbackContext callbackContext, String error) {
        if (callbackContext != null) {
            Log.e(TAG, "[ERROR] 操作失败: " + error);
            callbackContext.error(error);
        }
    }
    
    /**
     * 获取可用的USB摄像头列表
     * 返回包含设备信息的JSONArray
     */
    public void getCameraList(CallbackContext callbackContext) {
        // Builds a list that starts with an automatic entry, followed by one entry per attached
        // USB device whose class and subclass match the values below. The array is returned even
        // when only the automatic entry is present, for example when no UsbManager is available.
        try {
            List<JSONObject> cameraList = new ArrayList<>();
            
            // 添加自动选择选项
            JSONObject autoOption = new JSONObject();
            // -1 for both ids is the automatic marker that setCameraDevice and getCurrentCamera
            // also recognise.
            autoOption.put("deviceId", "0");
            autoOption.put("deviceName", "自动");
            autoOption.put("productId", -1);
            autoOption.put("vendorId", -1);
            autoOption.put("isAuto", true);
            cameraList.add(autoOption);
            
            // 获取UsbManager扫描USB设备
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager != null) {
                // 遍历所有USB设备，筛选出摄像头设备
                for (UsbDevice device : usbManager.getDeviceList().values()) {
                    // 摄像头设备：Class 239 (Miscellaneous) Subclass 2 (Common Class)
                    if (device.getDeviceClass() == 239 && device.getDeviceSubclass() == 2) {
                        JSONObject cameraDevice = new JSONObject();
                        cameraDevice.put("deviceId", String.valueOf(device.getDeviceId()));
                        // Falls back to a generic name when the device reports no product name.
                        cameraDevice.put("deviceName", device.getProductName() != null 
                            ? device.getProductName() : "USB Camera");
                        cameraDevice.put("productId", device.getProductId());
                        cameraDevice.put("vendorId", device.getVendorId());
                        cameraDevice.put("isAuto", false);
                        cameraList.add(cameraDevice);
                    }
                }
            }
            
            // 返回JSON数组
            JSONArray result = new JSONArray(cameraList);
            // JSONArray wraps the list in insertion order, so the automatic entry always comes
            // first.
            callbackContext.success(result);
            
            // The logged count includes the automatic entry, so one attached camera logs 2.
            Log.d(TAG, "获取摄像头列表成功, 数量: " + cameraList.size());
            
        } catch (Exception e) {
            Log.e(TAG, "获取摄像头列表失败: " + e.getMessage(), e);
            callbackContext.error("获取摄像头列表失败: " + e.getMessage());
        }
    }
    
    /**
     * 切换摄像头设备
     * 参数: productId 产品ID, vendorId 供应商ID
     */
    public void setCameraDevice(int productId, int vendorId, CallbackContext callbackContext) {
        // Looks for the first attached USB device whose product and vendor ids both match, and
        // hands it to the SDK. If either id is -1 the search is skipped and null is passed for
        // automatic selection. A pair with no match fails without calling the SDK.
        try {
            UsbDevice targetDevice = null;
            
            // productId 或 vendorId 为 -1 时为自动模式，传入 null
            if (productId != -1 && vendorId != -1) {
                // 通过productId和vendorId定位具体的USB设备
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    // 遍历USB设备列表，找到匹配的设备
                    for (UsbDevice device : usbManager.getDeviceList().values()) {
                        // Both ids must match, and the first match in the device map is used.
                        if (device.getProductId() == productId && device.getVendorId() == vendorId) {
                            targetDevice = device;
                            break;
                        }
                    }
                }
                
                // Only reached when a search was made. Automatic mode leaves targetDevice null on
                // purpose and goes straight to the SDK.
                if (targetDevice == null) {
                    callbackContext.error("未找到指定的摄像头设备 PID:" + productId + " VID:" + vendorId);
                    return;
                }
            }
            
            // 调用SDK的setCameraDevice设置摄像头设备
            Middleware.getInstance().setCameraDevice(targetDevice);
            
            Log.d(TAG, "切换摄像头成功 PID:" + productId + " VID:" + vendorId);
            callbackContext.success("摄像头切换成功");
            
        } catch (Exception e) {
            Log.e(TAG, "切换摄像头失败: " + e.getMessage(), e);
            callbackContext.error("切换摄像头失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取当前使用的摄像头信息
     * 返回包含productId、vendorId和deviceName的JSON对象
     */
    public void getCurrentCamera(CallbackContext callbackContext) {
        // Reads the SDK's current ids. -1 for both means automatic; otherwise the name is looked
        // up among the attached USB devices.
        try {
            // 获取当前摄像头的PID和VID
            int productId = Middleware.getInstance().getCameraPid();
            int vendorId = Middleware.getInstance().getCameraVid();

            // 创建返回的JSON对象
            JSONObject result = new JSONObject();
            result.put("productId", productId);
            result.put("vendorId", vendorId);
            
            // Only both ids at -1 count as automatic. A single -1 still goes through the USB
            // lookup below.
            if (productId == -1 && vendorId == -1) {
                result.put("deviceName", "自动");
                result.put("isAuto", true);
            } else {
                // 如果获取到了PID和VID，查找对应的设备名称
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                // This default is kept when no UsbManager is available, when no attached device
                // matches, or when the matching device reports no product name.
                String deviceName = "USB Camera";
                
                if (usbManager != null) {
                    for (UsbDevice device : usbManager.getDeviceList().values()) {
                        if (device.getProductId() == productId && device.getVendorId() == vendorId) {
                            if (device.getProductName() != null) {
                                deviceName = device.getProductName();
                            }
                            break;
                        }
                    }
                }
                
                result.put("deviceName", deviceName);
                result.put("isAuto", false);
            }
            
            // The ids are sent as the SDK reports them, even when no attached device matched.
            callbackContext.success(result);
            
            Log.d(TAG, "获取当前摄像头信息成功 PID:" + productId + " VID:" + vendorId);
            
        } catch (Exception e) {
            Log.e(TAG, "获取当前摄像头信息失败: " + e.getMessage(), e);
            callbackContext.error("获取当前摄像头信息失败: " + e.getMessage());
        }
    }
}
