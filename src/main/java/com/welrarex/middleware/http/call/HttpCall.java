/*
 * Runs one HTTP request per subclass and routes its reply: the subclass's execute sends the
 * request, and the shared httpRequestCallback parses the string body into getResultClass() and
 * passes the result to onResponse or onError. When the server reports an expired token or a device
 * mismatch, the call starts a TokenCall with itself as next, once per instance. When that token
 * fetch succeeds, the original call is executed again. After a successful response, the next call
 * in the chain, if one is set, is executed. checkToken starts the same TokenCall path before a
 * request when the stored token is stale or empty.
 */
package com.welrarex.middleware.http.call;

import android.os.Looper;
import android.text.TextUtils;

import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.OsBaseResult;
import com.welrarex.middleware.core.LogcatManager;
import com.welrarex.middleware.network.HttpCallback;
import com.welrarex.middleware.network.HttpClient;
import com.welrarex.middleware.network.HttpError;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.util.Map;

import okhttp3.RequestBody;

public abstract class HttpCall<Result extends OsBaseResult, Callback> {
    protected Callback callback;
    /**
     * Executed after this call's onResponse; a TokenCall sets it to the call that is waiting for
     * the token.
     */
    protected HttpCall<?, ?> next;
    protected boolean print = true;
    /**
     * Allows a single token-refresh retry; it is cleared before the retry, so a repeated token
     * message is reported through onError instead of looping.
     */
    protected boolean tryToken = true;

    public enum CallError {
        JsonSyntax, NotOk, Network, Token, Inconsistent
    }

    protected final HttpCallback<String> httpRequestCallback = new HttpCallback<String>() {
        @Override
        public void onSuccess(String response, Map headers) {
            onSuccess(response);
        }

        public void onSuccess(String body) {
            LogcatManager.printLogcat("%s %s,", HttpCall.this.getClass().getSimpleName(), body);
            // A null parse result is reported as JsonSyntax.
            Result result = JsonUtil.fromJson(body, getResultClass());
            if (result == null) {
                HttpCall.this.onError(CallError.JsonSyntax);
            } else if (!result.ok) {//请求成功，但是服务器返回错误信息
                // Retries only on an exact token-expired message or a message containing the
                // device-mismatch text, and only while tryToken is set.
                if (HttpCall.this.tryToken && ("token过期".equals(result.msg) || TextUtils.indexOf(result.msg, "设备号不一致") >= 0)) {
                    HttpCall.this.tryToken = false;
                    // On success the TokenCall executes this call again through next; on failure
                    // TokenCall.onError passes CallError.Token to this call.
                    TokenCall tokenCall = new TokenCall();
                    tokenCall.setNext(HttpCall.this);
                    tokenCall.execute();
                } else if (!TextUtils.isEmpty(result.msg) && result.msg.contains("类型不一致")) {
                    HttpCall.this.onError(CallError.Inconsistent);
                } else {
                    HttpCall.this.onError(CallError.NotOk);
                }
            } else {
                HttpCall.this.onResponse(result);
                if (HttpCall.this.next != null) {
                    // On the main thread the next call is handed to another thread through
                    // ThreadPoolExecutorUtils; otherwise it runs directly on the current thread.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        ThreadPoolExecutorUtils.executeOnOther(this::executeNext);
                    } else {
                        HttpCall.this.next.execute();
                    }
                }
            }
        }

        private void executeNext() {
            HttpCall.this.next.execute();
        }


        @Override
        public void onFailure(String url, HttpError error) {
            // Every transport failure is reported as Network, whatever the HttpError holds.
            HttpCall.this.onError(CallError.Network);

            LogcatManager.printLogcat("%s Failure url=%s", HttpCall.this.getClass().getSimpleName(), url);
        }
    };

    public abstract void execute();

    public abstract void onError(CallError error);

    public abstract Class<Result> getResultClass();

    public abstract void onResponse(Result response);

    /**
     * Final, so every subclass's reply goes through the same parse and retry path in
     * httpRequestCallback.
     */
    public final void post(String url, RequestBody body) {
        HttpClient.getInstance().post(url, body, this.httpRequestCallback, null);
    }

    public void setHttpCallback(Callback callback) {
        this.callback = callback;
    }

    public HttpCall<?, ?> setNext(HttpCall<?, ?> next) {
        this.next = next;
        return this;
    }

    protected final String getToken() {
        return PreferenceConfig.decodeString("TOKEN");
    }

    protected boolean checkToken() {
        boolean needsToken;
        // TOKEN_TIME holds an absolute time in milliseconds, so any time past it counts as expired
        // and the stored token is dropped.
        if (System.currentTimeMillis() > PreferenceConfig.decodeLong("TOKEN_TIME")) {
            PreferenceConfig.remove("TOKEN");
            needsToken = true;
        } else {
            needsToken = TextUtils.isEmpty(PreferenceConfig.decodeString("TOKEN"));
        }
        // A false return means a TokenCall is already running and will execute this call again, so
        // the caller should not send its request now.
        if (needsToken) {
            TokenCall tokenCall = new TokenCall();
            tokenCall.setNext(this);
            tokenCall.execute();
        }
        return !needsToken;
    }
}
