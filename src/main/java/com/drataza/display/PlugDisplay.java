/*
 * Cordova plugin that maps JavaScript actions onto a secondary display. open builds or reuses a
 * DisplayTop on the second display and shows it; showImg and cleanImg pass through to it, and
 * destroy dismisses it. devInfo and screenSize query a DisplayManager that getDisplays fetches on
 * first use and destroy drops. Failures use code -100 when no presentation or display is
 * available, -101 for bad arguments, -102 when building the size reply fails, and -103 for a
 * refused send or a missing screen.
 */
package com.drataza.display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that shows images on a secondary display. Every reply is a code, msg and optional
 * data object built by reply().
 */
public class PlugDisplay extends CordovaPlugin {
    /**
     * Fetched on first use by getDisplays and cleared by destroy.
     */
    private DisplayManager displayManager;
    /**
     * Not cleared by destroy, so a later open with no argument shows the same presentation again.
     */
    private DisplayTop displayTop;

    Display display;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        switch (action) {
            case "open" -> this.openDisplay(args, callbackContext);
            case "destroy" -> this.destroyDisplay(args, callbackContext);
            case "cleanImg" -> this.cleanImg(args, callbackContext);
            case "showImg" -> this.showImg(args, callbackContext);
            case "devInfo" -> this.getDevInfo(args, callbackContext);
            case "screenSize" -> this.screenSize(args, callbackContext);
            default -> {
                // Returning false tells Cordova the action is unknown; none of the handlers above
                // is called.
                return false;
            }
        }

        return true;
    }

    private void screenSize(JSONArray args, CallbackContext callbackContext) {
        Display[] displays = this.getDisplays();
        JSONObject obj = new JSONObject();
        try {
            // DisplayManager.getDisplays includes the built-in display, so a device with one
            // external screen reports 2.
            obj.put("size", displays.length);
            callbackContext.success(reply(200, "获取成功", obj));
        } catch (JSONException e) {
            callbackContext.error(reply(-102, "未知错误", obj));
        }
    }

    private void destroyDisplay(JSONArray args, CallbackContext callbackContext) {
        if (displayTop != null) {
            displayTop.dismiss();
        }
        this.display = null;
        // The next getDisplays call fetches the system service again.
        this.displayManager = null;
        callbackContext.success(reply(200, "销毁成功", null));
    }


    private void cleanImg(JSONArray args, CallbackContext callbackContext) {
        if (displayTop != null) {
            displayTop.cleanImg();
            callbackContext.success(reply(200, "清除成功", null));
        } else {
            callbackContext.error(reply(-100, "未初始化", null));
        }
    }

    private void showImg(JSONArray args, CallbackContext callbackContext) {
        JSONObject obj = null;
        // With no argument obj stays null; an argument that is not a JSON object is answered with
        // -101.
        if (args.length() > 0) {
            try {
                obj = args.getJSONObject(0);
            } catch (JSONException e) {
                callbackContext.error(reply(-101, "参数错误", null));
                return;
            }
        }
        if (displayTop == null) {
            callbackContext.error(reply(-100, "未初始化", null));
        } else {
            // False means ImgRandomView refused the request because its workers were busy or still
            // shutting down.
            if (!displayTop.sendMsgImg(obj)) callbackContext.error(reply(-103, "发送失败", null));
            else callbackContext.success(reply(200, "发送成功", null));
        }
    }

    private void getDevInfo(JSONArray args, CallbackContext callbackContext) {
        // Index 1, the second display, is used when no argument is given.
        int index = 1;
        if (args.length() > 0) {
            try {
                index = args.getInt(0);
            } catch (JSONException e) {
                callbackContext.error(reply(-101, "参数错误", null));
                return;
            }
        }

        // Example: with three displays, index 2 passes this check, but initDisplay only knows
        // indexes 0 and 1, so the reply is -100; a negative index also ends in -100.
        if (this.getDisplays().length > index) {
            Display disData = this.initDisplay(index);
            if (disData == null) {
                callbackContext.error(reply(-100, "未初始化", null));
            } else {
                callbackContext.success(reply(200, "获取成功", putDataToObj(disData)));
            }
        } else {
            callbackContext.error(reply(-103, "没有指定屏幕", null));
        }
    }

    private void openDisplay(JSONArray args, CallbackContext callbackContext) {
        // Open always targets the second display, so it needs at least two displays.
        this.display = this.initDisplay(1);
        if (display == null) {
            callbackContext.error(reply(-100, "未初始化", null));
            return;
        }
        // A colour argument always builds a new DisplayTop, dismissing the one before, while no
        // argument reuses an existing one.
        if (args.length() > 0) {
            try {
                if (this.displayTop != null) this.displayTop.dismiss();
                this.displayTop = new DisplayTop(this.cordova.getActivity(), display, args.getString(0));
            } catch (JSONException e) {
                callbackContext.error(reply(-101, "参数错误", null));
                return;
            }
        } else if (this.displayTop == null) {
            // 未传颜色时使用默认背景色
            this.displayTop = new DisplayTop(this.cordova.getActivity(), display, null);
        }
        // Show runs the presentation's onCreate the first time, which is what creates its image
        // view.
        this.displayTop.show();
        callbackContext.success(reply(200, "显示成功", null));
    }

    private JSONObject putDataToObj(Display disData) {
        // Null input, or a JSON failure below, gives null, and reply() then leaves out data.
        if (disData == null) return null;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        disData.getMetrics(displayMetrics);
        JSONObject obj = new JSONObject();
        try {
            obj.put("displayId", disData.getDisplayId());
            obj.put("height", displayMetrics.heightPixels);
            obj.put("width", displayMetrics.widthPixels);
            obj.put("name", disData.getName());
            obj.put("flags", disData.getFlags());
            obj.put("isValid", disData.isValid());
            obj.put("rotation", disData.getRotation());
        } catch (JSONException e) {
            return null;
        }
        return obj;
    }

    private Display initDisplay(int index) {
        Display[] displays = this.getDisplays();
        if (index == 0) {
            return displays[0];
        } else if (displayManager.getDisplays().length > 1) {
            if (index == 1) return displays[1];
        }
        return null;
    }

    private Display[] getDisplays() {
        if (displayManager == null)
            this.displayManager = (DisplayManager) this.cordova.getActivity().getSystemService(Context.DISPLAY_SERVICE);
        // The list is fetched fresh on each call, so displays added or removed since the last call
        // are seen.
        return this.displayManager.getDisplays();

    }

    private JSONObject reply(int code, String msg, JSONObject data) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
            obj.put("msg", msg);
            // The data key is left out entirely when there is no payload.
            if (data != null) obj.put("data", data);
        } catch (JSONException ignored) {
            return null;
        }
        return obj;
    }
}
