/*
 * Cordova plugin that turns action names sent from JavaScript into calls on one SerialPortManager
 * and reports each outcome through the action's CallbackContext. execute picks a handler by exact
 * action string. Handlers that take arguments read the first JSON object in args, with "type"
 * defaulting to "default". Open, close, checkPort and sendDataAndWaitResponse run their device
 * work on a cached thread pool, and the other handlers answer on the calling thread. The manager
 * and pool are created in initialize, which Cordova runs before any execute; onReset swaps in a
 * fresh manager, and onDestroy shuts both down. Replies are either plain strings or JSON objects
 * built by createSuccessResult and createErrorResult.
 */
package com.plugin.SerialPortPlugin;

import android.app.Activity;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova 串口插件主类
 * 提供串口通信功能，包括多设备支持、数据缓存等
 */
public class SerialPortPlugin extends CordovaPlugin {

    private static final String TAG = "SerialPortPlugin";

    // Action 常量
    private static final String ACTION_OPEN_DEVICE = "openDevice";
    /**
     * These strings must match exactly, case included, the action names the JavaScript side passes
     * to exec, because execute compares them in a switch.
     */
    private static final String ACTION_CLOSE_DEVICE = "closeDevice";
    private static final String ACTION_READ = "read";
    private static final String ACTION_LISTEN = "listen";
    private static final String ACTION_WRITE = "write";
    private static final String ACTION_CHECK_PORT = "checkPort";
    private static final String ACTION_SET_HEX = "setHex";
    private static final String ACTION_GET_DEVICES = "getDevices";
    private static final String ACTION_SEND_AND_WAIT = "sendDataAndWaitResponse";
    private static final String ACTION_GET_OPEN_DEVICES = "getOpenDevices";
    private static final String ACTION_GET_DEVICE_INFO = "getDeviceInfo";
    private static final String ACTION_GET_DEVICE_COUNT = "getDeviceCount";
    private static final String ACTION_GET_PENDING_DATA_COUNT = "getPendingDataCount";
    private static final String ACTION_CLEAR_DATA_BUFFER = "clearDataBuffer";
    private static final String ACTION_GET_CACHE_STATUS = "getCacheStatus";

    // 错误码
    private static final String ERROR_DEVICE_NOT_FOUND = "DEVICE_NOT_FOUND";
    /**
     * Codes end up in the errorCode field of createErrorResult. Some handlers also use their own
     * literal codes with no constant, such as GET_DEVICES_ERROR and EXECUTION_ERROR.
     */
    private static final String ERROR_DEVICE_ALREADY_OPEN = "DEVICE_ALREADY_OPEN";
    private static final String ERROR_IO_EXCEPTION = "IO_EXCEPTION";
    private static final String ERROR_TIMEOUT = "TIMEOUT";
    private static final String ERROR_INVALID_PARAMS = "INVALID_PARAMS";
    private static final String ERROR_NO_DATA = "NO_DATA";

    private Activity activity;
    /**
     * Shared by all handlers and by pool tasks. The lambdas read this field through this when they
     * run, so a task still queued when onReset replaces the manager uses the new one.
     */
    private SerialPortManager serialPortManager;
    /**
     * A cached pool makes threads on demand and has no upper bound, so each pending
     * sendDataAndWaitResponse holds its own thread for its whole timeout.
     */
    private ExecutorService executorService;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Both fields below stay null until this runs, so no handler may be reached before
        // initialize.
        super.initialize(cordova, webView);
        this.activity = cordova.getActivity();
        this.serialPortManager = new SerialPortManager();
        this.executorService = Executors.newCachedThreadPool();

        Log.i(TAG, "SerialPortPlugin initialized");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "Executing action: " + action);

        try {
            switch (action) {
                case ACTION_OPEN_DEVICE:
                    return handleOpenDevice(args, callbackContext);

                case ACTION_CLOSE_DEVICE:
                    return handleCloseDevice(args, callbackContext);

                case ACTION_READ:
                    return handleRead(args, callbackContext);

                case ACTION_LISTEN:
                    return handleListen(args, callbackContext);

                case ACTION_WRITE:
                    return handleWrite(args, callbackContext);

                case ACTION_CHECK_PORT:
                    return handleCheckPort(args, callbackContext);

                case ACTION_SET_HEX:
                    return handleSetHex(args, callbackContext);

                case ACTION_GET_DEVICES:
                    return handleGetDevices(callbackContext);

                case ACTION_SEND_AND_WAIT:
                    return handleSendDataAndWaitResponse(args, callbackContext);

                case ACTION_GET_OPEN_DEVICES:
                    return handleGetOpenDevices(callbackContext);

                case ACTION_GET_DEVICE_INFO:
                    return handleGetDeviceInfo(args, callbackContext);

                case ACTION_GET_DEVICE_COUNT:
                    return handleGetDeviceCount(callbackContext);

                case ACTION_GET_PENDING_DATA_COUNT:
                    return handleGetPendingDataCount(args, callbackContext);

                case ACTION_CLEAR_DATA_BUFFER:
                    return handleClearDataBuffer(args, callbackContext);

                case ACTION_GET_CACHE_STATUS:
                    return handleGetCacheStatus(args, callbackContext);

                default:
                    Log.w(TAG, "Unknown action: " + action);
                    // No callback is invoked on this path; Cordova itself answers the caller once
                    // false is returned.
                    return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error executing action: " + action, e);
            // Returning true after sending the error stops Cordova from also reporting an invalid
            // action for the same call.
            callbackContext.error(createErrorResult("EXECUTION_ERROR", "Error executing action: " + e.getMessage()));
            return true;
        }
    }

    /**
     * 处理打开设备请求
     */
    private boolean handleOpenDevice(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only an empty args array is caught here. A first element that is not an object makes
        // getJSONObject throw, which execute turns into EXECUTION_ERROR.
        if (args.length() == 0) {
            callbackContext.error(createErrorResult(ERROR_INVALID_PARAMS, "Missing device parameters"));
            return true;
        }

        JSONObject params = args.getJSONObject(0);
        // type is optional, and flags defaults to 0 when absent. dev and baudrate are required,
        // and getString and getInt throw when they are missing.
        final String type = params.optString("type", "default");
        final String dev = params.getString("dev");
        final int baudrate = params.getInt("baudrate");
        final int flags = params.optInt("flags", 0);

        // 检查设备是否已打开
        if (serialPortManager.isDeviceOpen(type)) {
            callbackContext.error(createErrorResult(ERROR_DEVICE_ALREADY_OPEN, "Device already opened: " + type));
            return true;
        }

        // 在后台线程中打开设备
        executorService.execute(() -> {
            boolean success = serialPortManager.openDevice(type, dev, baudrate, flags);

            if (success) {
                callbackContext.success(createSuccessResult("Device opened successfully: " + type));
            } else {
                callbackContext.error(createErrorResult(ERROR_IO_EXCEPTION, "Failed to open device: " + type));
            }
        });

        return true;
    }

    /**
     * 处理关闭设备请求
     */
    private boolean handleCloseDevice(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The error text says device type, but the only check is that args is not empty.
        if (args.length() == 0) {
            callbackContext.error(createErrorResult(ERROR_INVALID_PARAMS, "Missing device type"));
            return true;
        }

        JSONObject params = args.getJSONObject(0);
        final String type = params.optString("type", "default");

        executorService.execute(() -> {
            // Any false from closeDevice is reported as DEVICE_NOT_FOUND, whatever its cause
            // inside the manager.
            boolean success = serialPortManager.closeDevice(type);

            if (success) {
                callbackContext.success(createSuccessResult("Device closed successfully: " + type));
            } else {
                callbackContext.error(createErrorResult(ERROR_DEVICE_NOT_FOUND, "Device not found: " + type));
            }
        });

        return true;
    }

    /**
     * 处理读取数据请求
     */
    private boolean handleRead(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (args.length() == 0) {
            callbackContext.error(createErrorResult(ERROR_INVALID_PARAMS, "Missing device type"));
            return true;
        }

        JSONObject params = args.getJSONObject(0);
        String type = params.optString("type", "default");

        // Runs on the calling thread. A null result means nothing to hand back and becomes
        // NO_DATA. A non-null result is sent as a bare string, not wrapped by createSuccessResult.
        String data = serialPortManager.readData(type);
        if (data != null) {
            callbackContext.success(data);  // 直接返回字符串
        } else {
            callbackContext.error(createErrorResult(ERROR_NO_DATA, "No data available"));
        }
        return true;
    }

    /**
     * 处理监听数据请求
     */
    private boolean handleListen(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (args.length() == 0) {
            callbackContext.error(createErrorResult(ERROR_INVALID_PARAMS, "Missing device type"));
            return true;
        }
        
        JSONObject params = args.getJSONObject(0);
        String type = params.optString("type", "default");
        
        // Passing a byte[] to CallbackContext.success delivers an ArrayBuffer to JavaScript
        // instead of a string. A null buffer is reported as NO_DATA, the same as in handleRead.
        byte[] data = serialPortManager.readDataBuffer(type);
        if (data != null) {
            callbackContext.success(data);  // 以二进制数据返回
        } else {
            callbackContext.error(createErrorResult(ERROR_NO_DATA, "No data available"));
        }
        return true;
    }
    /**
     * 处理写入数据请求
     */
    private boolean handleWrite(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (args.length() == 0) {
            callbackContext.error(createErrorResult(ERROR_INVALID_PARAMS, "Missing write parameters"));
            return true;
        }

        JSONObject params = args.getJSONObject(0);
        final String type = params.optString("type", "default");
        // getString throws when "message" is absent, so the check below mainly rejects an empty
        // string.
        final String message = params.getString("message");

        if (message == null || message.isEmpty()) {
            callbackContext.error(createErrorResult(ERROR_INVALID_PARAMS, "Empty message"));
            return true;
        }

        try {
            // 将十六进制字符串转换为字节数组
            byte[] data = FormatUtil.hexString2Bytes(message);

            // Unlike open and close, the write runs on the calling thread. A false return is
            // reported as DEVICE_NOT_FOUND.
            boolean success = serialPortManager.writeData(type, data);

            if (success) {

                callbackContext.success(createSuccessResult("Data written successfully"));

            } else {
                callbackContext.error(createErrorResult(ERROR_DEVICE_NOT_FOUND, "Device not found: " + type));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error writing data",e);
            callbackContext.error(createErrorResult(ERROR_IO_EXCEPTION, "Failed to write data: " + e.getMessage()));
        }

        return true;
    }

    /**
     * 处理检查设备请求
     */
    private boolean handleCheckPort(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (args.length() == 0) {
            callbackContext.error(createErrorResult(ERROR_INVALID_PARAMS, "Missing device path"));
            return true;
        }

        JSONObject params = args.getJSONObject(0);
        // dev is required here and is a device path; no type is read by this action.
        final String dev = params.getString("dev");

        executorService.execute(() -> {
            boolean exists = serialPortManager.checkPort(dev);

            if (exists) {
                // The reply is a bare string with no JSON wrapper: success carries "2" and error
                // carries "1", so JavaScript must compare those exact values.
                callbackContext.success("2");  // 端口可用: 2
            } else {
                callbackContext.error("1");    // 端口不可用: 1
            }
        });

        return true;
    }

    /**
     * 处理设置十六进制模式请求
     */
    private boolean handleSetHex(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (args.length() == 0) {
            callbackContext.error(createErrorResult(ERROR_INVALID_PARAMS, "Missing device type"));
            return true;
        }

        JSONObject params = args.getJSONObject(0);
        final String type = params.optString("type", "default");
        // Omitting "hex" turns hex mode on, because the default is true.
        final boolean hex = params.optBoolean("hex", true);

        // read and getDeviceInfo of this device honour the mode from now on.
        if (serialPortManager.setHexMode(type, hex)) {
            callbackContext.success(createSuccessResult("Hex mode set to " + hex + " for device: " + type));
        } else {
            callbackContext.error(createErrorResult(ERROR_DEVICE_NOT_FOUND, "Device not found: " + type));
        }
        return true;
    }

    /**
     * 处理获取设备列表请求
     */
    private boolean handleGetDevices(CallbackContext callbackContext) {
        try {
            // The list comes straight from the manager and does not depend on which devices are
            // open.
            String[] types = serialPortManager.getAllDevices();
            
            // 以分号连接: "ttyS1;ttyS3"
            StringBuilder devicesStr = new StringBuilder();
            for (String type : types) {
                // The separator goes only before the second and later names, so there is no
                // trailing ';'. An empty array yields an empty string, which is still sent as
                // success.
                if (devicesStr.length() > 0) {
                    devicesStr.append(";");
                }
                devicesStr.append(type);
            }
            
            callbackContext.success(devicesStr.toString());
        } catch (Exception e) {
            Log.e(TAG, "Error getting devices", e);
            callbackContext.error(createErrorResult("GET_DEVICES_ERROR", "Failed to get device list: " + e.getMessage()));
        }
        
        return true;
    }

    /**
     * 处理发送数据并等待响应请求
     */
    private boolean handleSendDataAndWaitResponse(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (args.length() == 0) {
            callbackContext.error(createErrorResult(ERROR_INVALID_PARAMS, "Missing write parameters"));
            return true;
        }

        JSONObject params = args.getJSONObject(0);
        final String type = params.optString("type", "default");
        final String message = params.getString("message");
        // timeout is in milliseconds and defaults to 1000 when omitted.
        final long timeout = params.optLong("timeout", 1000);

        if (message == null || message.isEmpty()) {
            callbackContext.error(createErrorResult(ERROR_INVALID_PARAMS, "Empty message"));
            return true;
        }

        // Conversion happens before the task is queued. A malformed hex string therefore throws
        // here and surfaces as EXECUTION_ERROR from execute, while handleWrite reports
        // IO_EXCEPTION for the same input.
        final byte[] data = FormatUtil.hexString2Bytes(message);

        // Writes, then waits the whole timeout off the calling thread; the reply is whatever the
        // device sent by then, as read gives it.
        executorService.execute(() -> {
            // If the write fails, the task returns right away without waiting out the timeout.
            if (!serialPortManager.writeData(type, data)) {
                callbackContext.error(createErrorResult(ERROR_DEVICE_NOT_FOUND, "Device not found: " + type));
                return;
            }
            // A null from waitForData becomes TIMEOUT, and the error message includes the timeout
            // value: for a timeout of 1000 it reads "No response within 1000ms".
            String response = serialPortManager.waitForData(type, timeout);
            if (response != null) {
                callbackContext.success(response);
            } else {
                callbackContext.error(createErrorResult(ERROR_TIMEOUT, "No response within " + timeout + "ms"));
            }
        });
        return true;
    }

    /**
     * 获取已打开设备列表
     */
    private boolean handleGetOpenDevices(CallbackContext callbackContext) {
        try {
            // Uses the same ';' joining as handleGetDevices, but lists only the types the manager
            // currently holds open. With none open, the reply is an empty string.
            String[] types = serialPortManager.getOpenDeviceTypes();
            
            // 格式化为字符串: "ttyS1;ttyS3"
            StringBuilder devicesStr = new StringBuilder();
            for (String type : types) {
                if (devicesStr.length() > 0) {
                    devicesStr.append(";");
                }
                devicesStr.append(type);
            }
            
            callbackContext.success(devicesStr.toString());
        } catch (Exception e) {
            Log.e(TAG, "Error getting open devices", e);
            callbackContext.error(createErrorResult("GET_OPEN_DEVICES_ERROR", "Failed to get open device list: " + e.getMessage()));
        }
        
        return true;
    }
    
    /**
     * 获取设备信息
     */
    private boolean handleGetDeviceInfo(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (args.length() == 0) {
            callbackContext.error(createErrorResult(ERROR_INVALID_PARAMS, "Missing device type"));
            return true;
        }
        
        JSONObject params = args.getJSONObject(0);
        final String type = params.optString("type", "default");
        
        try {
            // The manager returns JSON text, which is passed on as a string, so JavaScript
            // receives text to parse rather than an object.
            String infoJson = serialPortManager.getDeviceInfo(type);
            if (infoJson != null) {
                callbackContext.success(infoJson);
            } else {
                callbackContext.error(createErrorResult(ERROR_DEVICE_NOT_FOUND, "Device info not found: " + type));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting device info", e);
            callbackContext.error(createErrorResult("GET_DEVICE_INFO_ERROR", "Failed to get device info: " + e.getMessage()));
        }
        
        return true;
    }
    
    /**
     * 获取设备数量
     */
    private boolean handleGetDeviceCount(CallbackContext callbackContext) {
        try {
            // The count is sent as a decimal string, for example "2" for two open devices, not as
            // a JSON number.
            int count = serialPortManager.getOpenDeviceCount();
            callbackContext.success(String.valueOf(count));
        } catch (Exception e) {
            Log.e(TAG, "Error getting device count", e);
            callbackContext.error(createErrorResult("GET_DEVICE_COUNT_ERROR", "Failed to get device count: " + e.getMessage()));
        }
        
        return true;
    }
    
    /**
     * 获取待处理数据数量
     */
    private boolean handleGetPendingDataCount(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (args.length() == 0) {
            callbackContext.error(createErrorResult(ERROR_INVALID_PARAMS, "Missing device type"));
            return true;
        }
        
        JSONObject params = args.getJSONObject(0);
        final String type = params.optString("type", "default");
        
        try {
            // Like the device count, this is sent as a decimal string. Unknown types get whatever
            // count the manager gives them, not an error from this handler.
            int count = serialPortManager.getPendingDataCount(type);
            callbackContext.success(String.valueOf(count));
        } catch (Exception e) {
            Log.e(TAG, "Error getting pending data count", e);
            callbackContext.error(createErrorResult("GET_PENDING_DATA_COUNT_ERROR", "Failed to get pending data count: " + e.getMessage()));
        }
        
        return true;
    }
    
    /**
     * 清空数据缓冲区
     */
    private boolean handleClearDataBuffer(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (args.length() == 0) {
            callbackContext.error(createErrorResult(ERROR_INVALID_PARAMS, "Missing device type"));
            return true;
        }
        
        JSONObject params = args.getJSONObject(0);
        final String type = params.optString("type", "default");
        
        try {
            // A false return is reported as DEVICE_NOT_FOUND, and an exception from the manager
            // becomes IO_EXCEPTION.
            boolean success = serialPortManager.clearDataBuffer(type);
            if (success) {
                callbackContext.success(createSuccessResult("Data buffer cleared successfully for device: " + type));
            } else {
                callbackContext.error(createErrorResult(ERROR_DEVICE_NOT_FOUND, "Device not found: " + type));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error clearing data buffer", e);
            callbackContext.error(createErrorResult(ERROR_IO_EXCEPTION, "Failed to clear data buffer: " + e.getMessage()));
        }
        
        return true;
    }
    
    /**
     * 获取缓存状态
     */
    private boolean handleGetCacheStatus(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (args.length() == 0) {
            callbackContext.error(createErrorResult(ERROR_INVALID_PARAMS, "Missing device type"));
            return true;
        }
        
        JSONObject params = args.getJSONObject(0);
        final String type = params.optString("type", "default");
        
        try {
            boolean hasCacheData = serialPortManager.isDataCached(type);
            // The boolean is mapped to "1" for cached data and "0" otherwise, again as a string.
            callbackContext.success(String.valueOf(hasCacheData ? 1 : 0));
        } catch (Exception e) {
            Log.e(TAG, "Error getting cache status", e);
            callbackContext.error(createErrorResult("GET_CACHE_STATUS_ERROR", "Failed to get cache status: " + e.getMessage()));
        }
        
        return true;
    }

    /**
     * 创建成功结果
     */
    private JSONObject createSuccessResult(String message) {
        // Success replies have the shape {success: true, message}. A failing put is only logged,
        // so the caller always gets an object, which may be missing keys.
        JSONObject result = new JSONObject();
        try {
            result.put("success", true);
            result.put("message", message);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating success result", e);
        }
        return result;
    }

    /**
     * 创建错误结果
     */
    private JSONObject createErrorResult(String errorCode, String errorMessage) {
        // Error replies have the shape {success: false, errorCode, errorMessage}. As with success
        // replies, a put failure is logged and the partly filled object is still returned.
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("errorCode", errorCode);
            result.put("errorMessage", errorMessage);
        } catch (JSONException e) {
            Log.e(TAG, "Error creating error result", e);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // The manager is shut down before the pool. ExecutorService.shutdown still runs tasks
        // already submitted, so a queued open or write can then run against a manager that was
        // shut down.
        Log.i(TAG, "SerialPortPlugin destroying");

        if (serialPortManager != null) {
            serialPortManager.shutdown();
        }

        // After shutdown the pool rejects new tasks. A later execute that submits one would get a
        // RejectedExecutionException, which execute reports as EXECUTION_ERROR.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }

        super.onDestroy();
    }

    @Override
    public void onReset() {
        // Cordova calls this when the WebView reloads or navigates. Devices held by the old page
        // are shut down, and later calls start from an empty manager.
        Log.i(TAG, "SerialPortPlugin resetting");

        if (serialPortManager != null) {
            // Only the manager is replaced; the same executor keeps serving tasks after the reset.
            serialPortManager.shutdown();
            serialPortManager = new SerialPortManager();
        }

        super.onReset();
    }
}
