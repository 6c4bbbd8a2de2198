/*
 * Exposes a native middleware to JavaScript through Cordova. pluginInitialize builds one
 * OSAIMiddlewareManager bound to the host activity and asks for runtime permissions. execute then
 * maps each action string to a private method that reads its arguments from the JSONArray and
 * forwards them, with the CallbackContext, to the manager, which is what answers the caller. Most
 * actions call the manager on the thread that called execute, but the three camera-selection
 * actions are handed to Cordova's thread pool. Every action uses the single manager field, so
 * pluginInitialize must have run first, and onDestroy releases the manager.
 */
package com.veldetra.osai;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state of its own; all behaviour beyond argument parsing and permission
 * handling lives in the shared middlewareManager.
 */
public class OSAIMiddlewarePlugin extends CordovaPlugin {

    private static final String TAG = "OSAIMiddlewarePlugin";

    // Request permissions
    private static final int REQUEST_PERMISSIONS = 1001;

    // Permission list
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    // Middleware manager
    private OSAIMiddlewareManager middlewareManager;

    /**
     * Cordova calls this once when the plugin is loaded, before any execute call reaches it.
     */
    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // The manager gets the host Activity and is created before permissions are requested, so
        // it exists whether or not the user later grants them.
        middlewareManager = new OSAIMiddlewareManager(cordova.getActivity());
        // Returns without waiting for the user; the answer arrives later through
        // onRequestPermissionResult.
        requestPermissions();
    }

    /**
     * Returning true only means the action was recognised; the actual result is sent later through
     * callbackContext by the manager. A JSONException thrown while reading arguments propagates
     * out of here to Cordova.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Action names are matched exactly and case-sensitively; for example "getCropArea" calls
        // getCropArea and ignores args, while "getcroparea" falls to default.
        switch (action) {
            case "initialize":
                initialize(args, callbackContext);
                return true;
            case "activateDevice":
                activateDevice(args, callbackContext);
                return true;
            case "getDeviceExpireTime":
                getDeviceExpireTime(callbackContext);
                return true;
            case "learnProduct":
                learnProduct(args, callbackContext);
                return true;
            case "recognizeProducts":
                recognizeProducts(callbackContext);
                return true;
            case "deleteProduct":
                deleteProduct(args, callbackContext);
                return true;
            case "clearAllFeatures":
                clearAllFeatures(callbackContext);
                return true;
            case "setCropArea":
                setCropArea(args, callbackContext);
                return true;
            case "getCropArea":
                getCropArea(callbackContext);
                return true;
            case "setCameraMode":
                setCameraMode(args, callbackContext);
                return true;
            case "setCameraBrightness":
                setCameraBrightness(args, callbackContext);
                return true;
            case "getCameraBrightness":
                getCameraBrightness(callbackContext);
                return true;
            case "unbindDevice":
                unbindDevice(callbackContext);
                return true;
            case "exportData":
                exportData(args, callbackContext);
                return true;
            case "importData":
                importData(args, callbackContext);
                return true;
            case "hasNewModel":
                hasNewModel(callbackContext);
                return true;
            case "upgradeModel":
                upgradeModel(callbackContext);
                return true;
            case "preLearnProducts":
                preLearnProducts(args, callbackContext);
                return true;
            case "revokeLearn":
                revokeLearn(args, callbackContext);
                return true;
            case "getDeviceInfo":
                getDeviceInfo(callbackContext);
                return true;
            case "getModelVersion":
                getModelVersion(callbackContext);
                return true;
            case "isReady":
                isReady(callbackContext);
                return true;
            case "startServer":
                startServer(args, callbackContext);
                return true;
            case "stopServer":
                stopServer(callbackContext);
                return true;
            case "syncData":
                syncData(args, callbackContext);
                return true;
            case "getAgentQRCode":
                getAgentQRCode(callbackContext);
                return true;
            case "takeSnapshot":
                takeSnapshot(callbackContext);
                return true;
            case "getCameraList":
                getCameraList(callbackContext);
                return true;
            case "setCameraDevice":
                setCameraDevice(args, callbackContext);
                return true;
            case "getCurrentCamera":
                getCurrentCamera(callbackContext);
                return true;
            default:
                // Unknown actions both send an error to the caller and return false, which Cordova
                // treats as an invalid action.
                callbackContext.error("Unknown action: " + action);
                return false;
        }
    }

    /**
     * Initialize the middleware
     */
    private void initialize(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // optJSONObject yields null when index 0 is missing or not an object, so a call with [] or
        // ["x"] initializes the manager with an empty {} config rather than failing.
        JSONObject config = args.optJSONObject(0);
        if (config == null) {
            config = new JSONObject();
        }
        middlewareManager.initialize(config, callbackContext);
    }

    /**
     * Activate the device
     */
    private void activateDevice(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // getString throws JSONException when args is empty, so a missing token fails in execute
        // before the manager is reached.
        String token = args.getString(0);
        middlewareManager.activateDevice(token, callbackContext);
    }

    /**
     * Get the device expire time
     */
    private void getDeviceExpireTime(CallbackContext callbackContext) {
        middlewareManager.getDeviceExpireTime(callbackContext);
    }

    /**
     * Learn the product
     */
    private void learnProduct(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The product code is required; a missing first argument throws instead of being
        // defaulted.
        String productCode = args.getString(0);
        middlewareManager.learnProduct(productCode, callbackContext);
    }

    /**
     * Recognize products
     */
    private void recognizeProducts(CallbackContext callbackContext) {
        middlewareManager.recognizeProducts(callbackContext);
    }

    /**
     * Delete the product
     */
    private void deleteProduct(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Unlike revokeLearn, a missing id does not throw: optString turns [] into an empty
        // string, which the manager receives as-is.
        String productId = args.optString(0, "");
        middlewareManager.deleteProduct(productId, callbackContext);
    }

    /**
     * Clear all features
     */
    private void clearAllFeatures(CallbackContext callbackContext) {
        middlewareManager.clearAllFeatures(callbackContext);
    }

    /**
     * Set the crop area
     */
    private void setCropArea(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Throws unless index 0 is a JSON object; the object is forwarded unchanged, so its keys
        // are interpreted only by the manager.
        JSONObject cropArea = args.getJSONObject(0);
        middlewareManager.setCropArea(cropArea, callbackContext);
    }

    /**
     * Get the crop area
     */
    private void getCropArea(CallbackContext callbackContext) {
        middlewareManager.getCropArea(callbackContext);
    }

    /**
     * Set the camera mode
     */
    private void setCameraMode(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The mode string is passed through without validation against any fixed set of values.
        String mode = args.getString(0);
        middlewareManager.setCameraMode(mode, callbackContext);
    }

    /**
     * Set the camera brightness
     */
    private void setCameraBrightness(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // getInt coerces numeric values, so 50.7 becomes 50 and the string "50" becomes 50; a
        // non-numeric value throws JSONException.
        int brightness = args.getInt(0);
        middlewareManager.setCameraBrightness(brightness, callbackContext);
    }

    /**
     * Get the camera brightness
     */
    private void getCameraBrightness(CallbackContext callbackContext) {
        middlewareManager.getCameraBrightness(callbackContext);
    }

    /**
     * Unbind the device
     */
    private void unbindDevice(CallbackContext callbackContext) {
        middlewareManager.unbindDevice(callbackContext);
    }

    /**
     * Export the data
     */
    private void exportData(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The path is forwarded verbatim; no check that it exists or is writable is made here.
        String filePath = args.getString(0);
        middlewareManager.exportData(filePath, callbackContext);
    }

    /**
     * Import the data
     */
    private void importData(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String filePath = args.getString(0);
        // The overwrite flag is optional; a call with only a path passes false.
        boolean overwrite = args.optBoolean(1, false);
        middlewareManager.importData(filePath, overwrite, callbackContext);
    }

    /**
     * Check whether a new model is available
     */
    private void hasNewModel(CallbackContext callbackContext) {
        middlewareManager.hasNewModel(callbackContext);
    }

    /**
     * 升级模型
     */
    private void upgradeModel(CallbackContext callbackContext) {
        middlewareManager.upgradeModel(callbackContext);
    }

    /**
     * Pre-learn products
     */
    private void preLearnProducts(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The whole array is handed over as one JSONArray; individual entries are not inspected or
        // validated here.
        JSONArray products = args.getJSONArray(0);
        middlewareManager.preLearnProducts(products, callbackContext);
    }

    /**
     * Revoke the learn
     */
    private void revokeLearn(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Required here, in contrast to deleteProduct, so [] throws JSONException.
        String productId = args.getString(0);
        middlewareManager.revokeLearn(productId, callbackContext);
    }

    /**
     * Get the device info
     */
    private void getDeviceInfo(CallbackContext callbackContext) {
        middlewareManager.getDeviceInfo(callbackContext);
    }

    /**
     * Get the model version
     */
    private void getModelVersion(CallbackContext callbackContext) {
        middlewareManager.getModelVersion(callbackContext);
    }

    /**
     * Check if the device is ready
     */
    private void isReady(CallbackContext callbackContext) {
        middlewareManager.isReady(callbackContext);
    }

    /**
     * Start the server
     */
    private void startServer(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Optional flag; startServer with no arguments passes false.
        boolean startHttp = args.optBoolean(0, false);
        middlewareManager.startServer(startHttp, callbackContext);
    }

    /**
     * Stop the server
     */
    private void stopServer(CallbackContext callbackContext) {
        middlewareManager.stopServer(callbackContext);
    }

    /**
     * Sync the data
     */
    private void syncData(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The data stays a raw JSON string; parsing, if any, is left to the manager.
        String dataJson = args.getString(0);
        middlewareManager.syncData(dataJson, callbackContext);
    }

    /**
     * Get the agent QR code
     */
    private void getAgentQRCode(CallbackContext callbackContext) {
        middlewareManager.getAgentQRCode(callbackContext);
    }

    /**
     * Take a snapshot
     */
    private void takeSnapshot(CallbackContext callbackContext) {
        middlewareManager.takeSnapshot(callbackContext);
    }

    /**
     * Request permissions
     */
    private void requestPermissions() {
        // Below API 23 permissions are granted at install time and checkSelfPermission is
        // unavailable, so nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Check if the permissions are granted
        boolean permissionsGranted = true;
        // Stops at the first permission not granted; one missing entry is enough to request the
        // whole PERMISSIONS list.
        for (String permission : PERMISSIONS) {
            if (cordova.getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
                break;
            }
        }

        if (!permissionsGranted) {
            // Request permissions
            cordova.requestPermissions(this, REQUEST_PERMISSIONS, PERMISSIONS);
        }

        // Android 9.0+ need to request the FOREGROUND_SERVICE permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Checked and requested separately, only on API 28 and later, with its own request
            // code; both requests report back through onRequestPermissionResult, which does not
            // look at requestCode.
            if (cordova.getActivity().checkSelfPermission(Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                cordova.requestPermission(this, 1002, Manifest.permission.FOREGROUND_SERVICE);
            }
        }
    }

    /**
     * Called by Cordova with the user's answers to either permission request.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);

        // If grantResults is empty, as when a request is interrupted, the loop never runs and
        // allGranted stays true.
        boolean allGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (!allGranted) {
            cordova.getActivity().runOnUiThread(() -> {
            });
        }
    }

    /**
     * Get camera list
     */
    private void getCameraList(CallbackContext callbackContext) {
        // Runs the manager call on a Cordova pool thread, so execute returns true before the
        // camera list is read and the callback is answered from that worker thread.
        cordova.getThreadPool().execute(() -> {
            middlewareManager.getCameraList(callbackContext);
        });
    }

    /**
     * Set camera device
     */
    private void setCameraDevice(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Both indexes are read before the lambda, so missing or non-numeric arguments throw
        // JSONException from execute synchronously rather than inside the pool thread.
        int deviceIndex = args.getInt(0);
        int cameraType = args.getInt(1);
        
        cordova.getThreadPool().execute(() -> {
            middlewareManager.setCameraDevice(deviceIndex, cameraType, callbackContext);
        });
    }

    /**
     * Get current camera info
     */
    private void getCurrentCamera(CallbackContext callbackContext) {
        // Dispatched to the pool like the other camera-selection actions, so its answer can arrive
        // after calls made later on the calling thread.
        cordova.getThreadPool().execute(() -> {
            middlewareManager.getCurrentCamera(callbackContext);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the manager only when pluginInitialize got far enough to create it.
        if (middlewareManager != null) {
            middlewareManager.release();
        }
    }

    /**
     * Only forwards to the base class; the manager is not paused and keeps its state across pause
     * and resume.
     */
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }
}
