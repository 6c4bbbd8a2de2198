/*
 * Fetches a token for the device serial and stores the token and its expiry in preferences. As the
 * first link of a chain, a successful fetch re-executes the waiting call, and a failure clears the
 * token and reports Token to that call.
 */
package com.welrarex.middleware.http.call;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.OsTokenResult;
import com.welrarex.middleware.network.HttpClient;

public class TokenCall extends HttpCall<OsTokenResult, Object> {

    public TokenCall() {
        // A failed token request must never start another TokenCall.
        this.tryToken = false;
    }

    @Override
    public void execute() {
        HttpClient.getToken(Middleware.getInstance().getDeviceSerial(), this.httpRequestCallback);
    }

    @Override
    public void onResponse(OsTokenResult result) {
        PreferenceConfig.encode("TOKEN", result.token);
        // expires_time is in seconds; for example, 1700000000 is stored as 1700000000000 so that
        // checkToken can compare it with currentTimeMillis.
        PreferenceConfig.encode("TOKEN_TIME", result.expires_time * 1000L);
    }

    @Override
    public void onError(CallError error) {
        PreferenceConfig.remove("TOKEN");
        if (this.next != null) {
            this.next.onError(CallError.Token);
        }
    }

    @Override
    public Class<OsTokenResult> getResultClass() {
        return OsTokenResult.class;
    }
}
