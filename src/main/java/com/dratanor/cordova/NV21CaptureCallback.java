/*
 * Packages one captured frame as a single Cordova reply: the raw NV21 bytes are Base64-encoded
 * without line breaks and sent with their dimensions and camera id. A packaging failure or a
 * capture error ends the same callback with an error.
 */
package com.dratanor.cordova;

import android.util.Base64;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

/**
 * NV21数据捕获回调类
 */
class NV21CaptureCallback implements UVCCameraManager.CaptureDataCallback {
    private static final String TAG = "UVCCameraPlugin";

    /**
     * Success and error both close this callback because neither keeps it open, so each capture
     * needs a new instance.
     */
    private final CallbackContext callbackContext;
    
    NV21CaptureCallback(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    @Override
    public void onCaptureData(byte[] nv21Data, int width, int height, String cameraId) {
        try {
            // 转换为Base64返回
            String base64 = Base64.encodeToString(nv21Data, Base64.NO_WRAP);

            JSONObject result = new JSONObject();
            result.put("data", base64);
            result.put("width", width);
            result.put("height", height);
            result.put("format", "NV21");
            result.put("cameraId", cameraId);
            // size is the raw byte count, not the encoded length: 460800 bytes become 614400
            // Base64 characters.
            result.put("size", nv21Data.length);

            callbackContext.success(result);
        } catch (Exception e) {
            Log.e(TAG, "处理NV21数据失败", e);
            callbackContext.error("处理NV21数据失败: " + e.getMessage());
        }
    }

    @Override
    public void onCaptureError(String error, String cameraId) {
        callbackContext.error("获取NV21数据失败: " + error);
    }
}
