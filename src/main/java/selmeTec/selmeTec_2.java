/*
 * A Cordova plugin that exposes a scale service to JavaScript. `connectScale` gets the shared
 * manager and connects, answering success from the connection listener. `getWeight`, `setZero` and
 * `setClearTare` then call that manager. The weight reply comes back later from the scale's
 * callback as the string "weight,tare,stable". Zero and tare answer as soon as the remote call
 * returns without throwing.
 */
package selmeTec;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;
import android.widget.Toast;

import com.sunmi.electronicscaleservice.ScaleCallback;
import com.sunmi.scalelibrary.ScaleManager;

import java.text.DecimalFormat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class selmeTec_2 extends CordovaPlugin{
    /**
     * Static and set only by `connectScale`; the other actions call through it, so `connectScale`
     * must succeed before them.
     */
    public static ScaleManager mScaleManager;
    /**
     * Formats the weight with exactly three decimals after dividing the raw net value by 1000.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.000");
    private ReadDataThread readThread;
    public static CallbackContext backContext;
    public static int net;		/**< net weight */
    public int tare;		/**< tare weight */
    private Activity activity;
    /**
     * Holds -1 until the first weight reading arrives, then the last `isStable` value.
     */
    private int status = -1;
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();

    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {

        // This static field is overwritten on every call; onActivityResult answers the latest call.
        // Each weight reply goes to the call that asked for it.
        backContext = callbackContext;

            if ("connectScale".equals(action)) {

                // The success reply is sent from `onServiceConnected`, not when `connectService`
                // returns; a disconnect only shows a toast.
                mScaleManager =  ScaleManager.getInstance(activity);
                mScaleManager.connectService(new ScaleManager.ScaleServiceConnection() {
                    @Override
                    public void onServiceConnected() {
                        callbackContext.success("打开成功");
                    }

                    @Override
                    public void onServiceDisconnect() {
                        showMessage("电子秤链接失败");

                    }
                });

                return true;
            } else if ("getWeight".equals(action)) {
                getScaleData(callbackContext);
                return true;
            }else if ("setZero".equals(action)) {
                zero(callbackContext);
                return true;
            }else if ("setClearTare".equals(action)) {
                tare(callbackContext);
                return true;
            }
            // An unknown action gets both an error reply and a false return.
            callbackContext.error("error");

            return false;





    }



private void getScaleData(CallbackContext callbackContext) {
    try {
        // Runs when the service returns a reading. It stores the values in the plugin's fields and
        // answers this call's callback; net 1500, tare 0 and stable 1 give "1.500,0,1".
        ScaleCallback.Stub callback = new ScaleCallback.Stub() {
            @Override
            public void getData(final int net, int tare, final int isStable)
                    throws RemoteException {
                selmeTec_2.net = net;
                selmeTec_2.this.tare = tare;
                status = isStable;
                callbackContext.success(decimalFormat.format(net / 1000f) + "," + tare + "," + isStable);

            }
        };
        mScaleManager.getData(callback);
    } catch (RemoteException e) {
        e.printStackTrace();
        callbackContext.error(e.getMessage());
    }
}




    /*去皮*/
    public void tare(CallbackContext callbackContext) {
        try {
            // Success is sent as soon as the remote tare call returns without throwing.
            mScaleManager.tare();
            callbackContext.success("去皮成功");
        } catch (RemoteException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    /*置零（0）*/
    public void zero(CallbackContext callbackContext) {




        try {
            // Same pattern as tare: success once the remote zero call returns, error with the
            // exception message otherwise.
            mScaleManager.zero();
            callbackContext.success("置零成功");
        } catch (RemoteException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }

    }

    private void showMessage(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Answers whichever call last set `backContext`, for any `requestCode`, when the result is
        // `RESULT_OK`.
        if (resultCode == Activity.RESULT_OK)
        {

            backContext.success("aaaaaa");
        }
    }


}
