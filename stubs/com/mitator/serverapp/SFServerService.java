/*
 * Stand-in for the recognition service app, a separate licensed program on the device that
 * SFAiFreshServerManager binds to: a plain service serving ISFAiFreshService. It keeps the auth,
 * the parameters and the config it is given. Its licence always refuses: checkLicense, recognize
 * and feedback answer not activated, the algorithm init finishes with that error, and nothing
 * makes it activated.
 */
package com.mitator.serverapp;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.mitator.recognition.SFErrorCode;
import com.mitator.serversdk.api.config.SFServerConstant;
import com.mitator.serversdk.bean.SFAiFreshParam;
import com.mitator.serversdk.bean.SFMatchResult;
import com.mitator.serversdk.bean.SFProductInfo;
import com.mitator.serversdk.bean.SFServerAppConfigInner;
import com.mitator.serversdk.service.ISFAiFreshInitListener;
import com.mitator.serversdk.service.ISFAiFreshService;

import java.util.List;

public class SFServerService extends Service {

    private String appAuth;
    private SFAiFreshParam param;
    private SFServerAppConfigInner config;

    private static SFErrorCode ok() {
        return new SFErrorCode(SFServerConstant.ResultCode.SF_Fun_Success, "success");
    }

    private static SFErrorCode notActivated() {
        return new SFErrorCode(SFServerConstant.ResultCode.SF_Err_SF_CHECK_FAILED, "not activated");
    }

    private final ISFAiFreshService.Stub binder = new ISFAiFreshService.Stub() {
        @Override
        public SFErrorCode setAppAuth(String auth) {
            appAuth = auth;
            return ok();
        }

        /** Takes the request; the algorithm init then finishes, unlicensed, with not activated. */
        @Override
        public SFErrorCode init(SFAiFreshParam initParam, final ISFAiFreshInitListener listener) {
            param = initParam;
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    SFErrorCode error = notActivated();
                    listener.onInitFinish(error.code, error.message);
                } catch (RemoteException e) {
                    // the client has gone
                }
            });
            return ok();
        }

        @Override
        public SFErrorCode configServerApp(SFServerAppConfigInner appConfig) {
            config = appConfig;
            return ok();
        }

        @Override
        public SFErrorCode checkLicense() {
            return notActivated();
        }

        @Override
        public SFErrorCode recognize(Bitmap image, int topN, List<SFMatchResult> results) {
            return notActivated();
        }

        @Override
        public SFErrorCode feedback(SFProductInfo productInfo) {
            return notActivated();
        }

        @Override
        public SFErrorCode disconnectService() {
            appAuth = null;
            param = null;
            config = null;
            return ok();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
