/*
 * A Cordova plugin that passes JavaScript actions to an AI recognition service manager and answers
 * each call with success or error. `start_ai` must run first. It gets the manager, registers the
 * service listener, connects and keeps its callback. `onServiceConnect` then sets the auth code,
 * calls `init` with two thresholds and answers that kept callback. When `init` finishes,
 * `configServerApp` turns the camera on. All other actions use the manager field that `start_ai`
 * sets. They report failures as the result code plus message, where code 0 means success.
 */
package renviBex;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.mitator.serversdk.api.SFAiFreshInitListener;
import com.mitator.serversdk.api.SFAiFreshServerManager;
import com.mitator.serversdk.api.SFAiFreshServiceListener;
import com.mitator.serversdk.bean.SFAiFreshParam;
import com.mitator.serversdk.bean.SFMatchResult;
import com.mitator.serversdk.bean.SFProductInfo;
import com.mitator.serversdk.bean.SFResultInfo;
import com.mitator.serversdk.bean.SFServerAppConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class renviBex_2 extends CordovaPlugin {
	/**
	 * Set in `initialize`; used as the context for toasts and for `getInstance`.
	 */
	private Activity activity;
	/**
	 * Assigned only by `start_ai`, and every other action calls through it, so `start_ai` must
	 * have run before them.
	 */
	private SFAiFreshServerManager sfAiFreshServerManager;
	public static String appAuth = "YOUR_APP_AUTH";
	/**
	 * Keeps the `start_ai` callback so the later `onServiceConnect` call can answer the JavaScript
	 * side.
	 */
	private CallbackContext startResCallback;
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		activity = cordova.getActivity();
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		if (action.equals("activate")) {
			// A result code of 0 sends a success string; any other code goes to `error` with the
			// code and message joined by a comma.
			SFResultInfo res_activate = sfAiFreshServerManager.startActivateActivity("");
			if(res_activate.code == 0){
				callbackContext.success("激活成功");
			}else{
				callbackContext.error("食方激活错误: " + res_activate.code + ", " + res_activate.message);
			}
		return true;
		}
		else if(action.equals("recognize")){
					ArrayList<SFMatchResult> recResult = new ArrayList<>();   //识别结果放入列表

					long startTime = System.currentTimeMillis();   //记录开始识别的时间
					// The list is filled in place by the call, and `time` measures only this call.
					// On code 0 the filled list is turned into a JSON array.
					SFResultInfo resultInfo = sfAiFreshServerManager.recognize(null, 5, recResult);
					long time = System.currentTimeMillis() - startTime;   //识别耗时

					if (resultInfo.code != 0) {
						callbackContext.error("食方识别错误: " + resultInfo.code + ", " + resultInfo.message);
					} else  {
									callbackContext.success(this.processMatchResult(recResult, time));
					}

					return true;
		}
		else if(action.equals("feedback")){
						// `args[0]` must be an object with string fields `code` and `name`; if
						// either is missing, `getString` throws a `JSONException` out of
						// `execute`.
						JSONObject  product = args.getJSONObject(0);
				String  code = product.getString("code");
				String  name = product.getString("name");
				SFProductInfo productInfo = new SFProductInfo(code, name);
				SFResultInfo feedbackResult = sfAiFreshServerManager.feedback(productInfo);


				if (feedbackResult.code != 0) {

				callbackContext.error("食方学习错误: " + feedbackResult.code + ", " + feedbackResult.message);

				} else {
				callbackContext.success("学习成功");
				}

			return true;
		}
		else if(action.equals("disconnectService")){
			// This branch reports only through a toast and does not complete `callbackContext`.
			sfAiFreshServerManager.disconnectService();
				showMessage("断开服务成功");

			return true;
		}
		else if(action.equals("startSetting")){

						// A failure here only shows a toast; the callback gets no success or error
						// in either case.
						SFResultInfo settingResult = sfAiFreshServerManager.startSettingsActivity("sp_set_page_cam");
						if (settingResult.code != 0) {
							showMessage("启动设置页失败:" + settingResult.message);
		}

				return true;
		}
		else if(action.equals("start_ai")){
			sfAiFreshServerManager = SFAiFreshServerManager.getInstance(activity);
				// The listener is registered before connecting because its `onServiceConnect`
				// carries on the start sequence.
				sfAiFreshServerManager.setAiFreshServiceListener(sfAiFreshServiceListener);
				boolean connected = sfAiFreshServerManager.connectToService();
				startResCallback = callbackContext;
				// Only a failed connect is answered here; a successful connect is answered later
				// from `onServiceConnect` through `startResCallback`.
				if(!connected){
					callbackContext.error("connect_failed");
				}
			return true;
		}else if(action.equals("checkLicense")){
					SFResultInfo res_licsese = sfAiFreshServerManager.checkLicense();
			if (res_licsese.code != 0) {
				callbackContext.error("未激活: " + res_licsese.code + ", " + res_licsese.message);
			} else  {
						callbackContext.success("已激活");
			}
			return true;
		}
		
		
		return false;
	}



	/**
	 * Builds one JSON object per match, in list order, holding only `code` as a string. For
	 * example, two matches give `[{"code":"…"},{"code":"…"}]`, and an empty list gives `[]`.
	 * `recTime` is not read.
	 */
	private JSONArray processMatchResult(List<SFMatchResult> matchResultList, long recTime) {
		JSONArray matches = new JSONArray();
        
		for (int i = 0; i < matchResultList.size(); i++) {
			SFMatchResult matchResult = matchResultList.get(i);
			JSONObject match = new JSONObject();
			
				// A failing `put` is caught and ignored, and the object is still appended to the
				// array.
				try {
				match.put("code", matchResult.code + "");
				} catch (Exception e) {

				}
            matches.put(match);
		}
				
		
		return matches;
	}
	
  /*配置服务APP*/
	private void configServerApp() {
		// Only the camera setting is changed from the defaults; the outcome is shown as a toast
		// and not returned.
		SFServerAppConfig appConfig = new SFServerAppConfig();
		appConfig.cameraSettings.enableCamera = true;
		
		SFResultInfo configResult = sfAiFreshServerManager.configServerApp(appConfig);
		showMessage("配置服务APP" + configResult.code + "," + configResult.message);
	}
  /*服务连接回调*/
	private final SFAiFreshServiceListener sfAiFreshServiceListener = new SFAiFreshServiceListener() {
		@Override
		public void onServiceConnect() {

			// The auth code must be set before init. On failure start_ai gets the error.
			SFResultInfo authResult = sfAiFreshServerManager.setAppAuth(appAuth);//传入授权码
					if (authResult.code != 0) {
						showMessage("设置AppAuth失败:" + authResult.message);
						startResCallback.error("设置AppAuth失败:" + authResult.message);
						return;
					}

					SFAiFreshParam initParams = new SFAiFreshParam();
					// 设置最终的相似度阈值
					initParams.compareThreshold = 0.05f;

					// 设置保底的相似度阈值
					initParams.baseThreshold = 0.2f;

					// `initRes` only reaches the toast below, and the start callback gets success
					// once `init` returns.
					SFResultInfo initRes = sfAiFreshServerManager.init(initParams, sfAiFreshInitListener);

					showMessage("设置AppAuth后初始化" + initRes.code + "," + initRes.message);
					startResCallback.success("开启成功");

		}

		@Override
		public void onServiceStop() {
			// A service stop is only shown as a toast; no callback is notified.
			showMessage("AI服务停止");

		}
    };

   /**
    * Runs when `init` completes; `errCode` and `errMsg` are only shown, and the config step
    * follows either way.
    */
   private final SFAiFreshInitListener sfAiFreshInitListener = new SFAiFreshInitListener() {
        @Override
        public void onInitFinish(int errCode, String errMsg) {
            showMessage("算法初始化" + errCode + "," + errMsg);
            // 初始化结束后进行服务的参数配置
            configServerApp();

        }
    };  
	/**
	 * Needs `activity` from `initialize`, so it must not be called before the plugin is
	 * initialized.
	 */
	private void showMessage(String message){
		Toast.makeText(activity,message, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Shows a toast for any `requestCode` whenever the result is `RESULT_OK`.
    if (resultCode == Activity.RESULT_OK)
		{
			
			showMessage("aaaaaa");
		}
    }
}
