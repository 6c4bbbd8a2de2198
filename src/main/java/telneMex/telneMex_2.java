/*
 * A Cordova plugin that sends raw ESC command bytes to a printer. During `initialize` it asks the
 * printer SDK for the default printer, and the listener stores it in `selectPrinter`. The `print`
 * action reads a hex string from `args[0].printStr`, turns each pair of characters into one byte
 * and sends the bytes to that printer. It answers with an error if no printer has been reported
 * yet.
 */
package telneMex;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.SdkException;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class telneMex_2 extends CordovaPlugin {
	private Activity activity;
	private CallbackContext context;



	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {

		super.initialize(cordova, webView);
		activity = cordova.getActivity();
		initPrinter();
	}

	/**
	 * Null until `onDefPrinter` fires, so a `print` call that arrives earlier is answered with an
	 * error.
	 */
	public PrinterSdk.Printer selectPrinter;
	private void initPrinter() {
		try {
			PrinterSdk.getInstance().getPrinter(activity, new PrinterSdk.PrinterListen() {
				@Override
				public void onDefPrinter(PrinterSdk.Printer printer) {
					telneMex_2.this.selectPrinter = printer;
				}

				@Override
				public void onPrinters(List<PrinterSdk.Printer> printers) {

				}
			});
		} catch (SdkException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {
		context = callbackContext;
		if (action.equals("print")) {
			JSONObject jsonObject = args.getJSONObject(0);
			 String printStr = jsonObject.getString("printStr");
			 // The value is not kept, but a missing `printerType` field still makes `getString`
			 // throw a `JSONException`.
			 jsonObject.getString("printerType");
			try {

				// 十六进制字符串转字节数组
				byte[] sendData = new byte[printStr.length() / 2];
				// Each two hex characters become one byte: "1B40" gives 0x1B and 0x40. With an odd
				// length the last character is dropped. Non-hex text throws a
				// `NumberFormatException`, which the `SdkException` catch does not handle.
				for(int i =0; i < printStr.length() / 2;i++){
					sendData[i] =  (byte) Integer.parseInt(printStr.substring(i*2, i*2 + 2),16);
				}
				// The printer is checked after decoding, so a bad hex string fails before this
				// readiness check.
				if (selectPrinter == null) {
					callbackContext.error("打印机未就绪");
					return true;
				}
				// 发送ESC指令
				selectPrinter.commandApi().sendEscCommand(sendData);
				callbackContext.success("打印成功");
			} catch (SdkException e) {
				// 打印失败
				showMessage("打印报错");
				callbackContext.error("打印报错");
			}
			return true;
		}
		// An unknown action gets both an error reply and a false return.
		callbackContext.error("error");
		return false;
	}



	private void showMessage(String message){
		Toast.makeText(activity,message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK)
		{

			// Answers the callback of the last `execute` call, for any `requestCode`, whenever the
			// result is `RESULT_OK`.
			context.success("aaaaaa");
		}
	}
}
