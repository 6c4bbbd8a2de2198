/*
 * Provides a Cordova plugin that sends a Base64-encoded image to a USB device through UsbAdmin.
 * execute handles only "printBmp": it decodes img_base64 from the first argument's object into
 * labelBitmap, opens the USB connection, reads a status string, passes the bitmap to the device on
 * READY, and answers the JavaScript callback with success or an error message. initialize must run
 * first, because it sets the activity and mUsbAdmin that execute and showMessage use.
 */
package veldaLor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.Toast;

import com.ninzet.escsdk.UsbAdmin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class veldaLor_2 extends CordovaPlugin {

    private Activity activity;
    public UsbAdmin mUsbAdmin;
    public Bitmap labelBitmap;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        activity = cordova.getActivity();
        mUsbAdmin = new UsbAdmin(activity);
    }

    /**
     *
     * @param method 调用的方法名称
     * @param args   调用的参数
     * @param callbackContext 回调通知
     * @return 执行返回
     */
    @Override
    public boolean execute(String method, JSONArray args, CallbackContext callbackContext) throws JSONException {
        //判断执行的函数名称
        if(method.equals("printBmp")){


            JSONObject option = args.getJSONObject(0);
            // Both keys must be present: getString throws JSONException for a missing key, and
            // that exception propagates out of execute.
            option.getString("path");
            String imgBase64 = option.getString("img_base64");

            // A decode error answers the call, so no bitmap from an earlier call is printed.
            try{
                byte[] decodedString = Base64.decode(imgBase64, Base64.DEFAULT);
                labelBitmap =  BitmapFactory.decodeByteArray(decodedString,0,decodedString.length);

            }catch (Exception e){
                e.printStackTrace();
                callbackContext.error("图片数据错误");
                return true;
            }


            try {
                // A failure here is only logged; getUsbStatus below decides whether to continue.
                mUsbAdmin.openUsb();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Without a device, a toast is shown and execute returns false before closeUsb is
            // reached.
            if (!mUsbAdmin.getUsbStatus()) {
                showMessage("没有找到打印设备");
                return false;
            }

            String status = mUsbAdmin.receive_Paper_Status();

            // Printing happens only on READY. Other statuses show a toast and answer the call with it.
            if ("READY".equals(status)) {
                try {
                    mUsbAdmin.addLeftAbsPrtBmpOG(labelBitmap, 0);
                    callbackContext.success("打印成功");
                } catch (Exception e) {
                    callbackContext.error("打印失败: " + e.getMessage());
                }
            } else if ("PAPEROUT".equals(status)) {
                showMessage("打印机缺纸");
                callbackContext.error("打印机缺纸");
            } else if ("TAKELABEL".equals(status)) {
                showMessage("请取走标签");
                callbackContext.error("请取走标签");
            } else {
                showMessage("其他异常");
                callbackContext.error("其他异常");
            }

            // Runs after every status branch, including a failure caught in the READY branch.
            mUsbAdmin.closeUsb();

            return true;

        }

        // Any other action name returns false, which Cordova reports to JavaScript as an invalid
        // action.
        return false;
    }

    private void showMessage(String message) {
        // Uses the activity stored in initialize.
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
