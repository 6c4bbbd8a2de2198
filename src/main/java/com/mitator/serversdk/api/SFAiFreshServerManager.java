/*
 * Binds to the recognition service app and forwards each call to its ISFAiFreshService, turning
 * every outcome into an SFResultInfo. connectToService only starts the binding. The service field
 * is filled later in onServiceConnected, and calls made before then, or after a disconnect, get
 * the not-connected result. Each call reads the volatile service once into a local, so a
 * disconnect on another thread cannot null it mid-call. Remote and permission failures are logged
 * and mapped to codes in failed.
 */
package com.mitator.serversdk.api;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.mitator.recognition.SFErrorCode;
import com.mitator.serversdk.api.config.SFServerConstant;
import com.mitator.serversdk.bean.SFAiFreshParam;
import com.mitator.serversdk.bean.SFMatchResult;
import com.mitator.serversdk.bean.SFProductInfo;
import com.mitator.serversdk.bean.SFResultInfo;
import com.mitator.serversdk.bean.SFServerAppConfig;
import com.mitator.serversdk.bean.SFServerAppConfigInner;
import com.mitator.serversdk.service.ISFAiFreshInitListener;
import com.mitator.serversdk.service.ISFAiFreshService;

import java.util.List;

/**
 * The client of the recognition service app: binds to its service and forwards every call over
 * ISFAiFreshService. Without a connection, or when the call fails on the way, the answer is an
 * SFResultInfo with one of the SF_Err_APP_SERVICE_* codes.
 */
public class SFAiFreshServerManager {

    private static final String TAG = "SFAiFreshServerManager";
    private static final String SERVER_PACKAGE = "com.mitator.serverapp";
    private static final String SERVER_SERVICE = SERVER_PACKAGE + ".SFServerService";
    private static final String SERVER_SETTINGS = SERVER_PACKAGE + ".SettingsActivity";
    private static final String SERVER_ACTIVATE = SERVER_PACKAGE + ".ActivateActivity";

    /**
     * One manager per process, created by the first getInstance call.
     */
    private static SFAiFreshServerManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SFAiFreshServiceListener serviceListener;
    /**
     * Written by the ServiceConnection callbacks and by disconnectService and read by calls on any
     * thread; volatile makes each write visible to those threads.
     */
    private volatile ISFAiFreshService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface gives a proxy that parcels each call across processes, or the service
            // object itself when the binder is local.
            service = ISFAiFreshService.Stub.asInterface(binder);
            if (serviceListener != null) {
                serviceListener.onServiceConnect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service app's process goes away; calls return not connected until
            // the system connects again.
            service = null;
            if (serviceListener != null) {
                serviceListener.onServiceStop();
            }
        }
    };

    private SFAiFreshServerManager(Context context) {
        // The application context is kept so the singleton holds no Activity; only the first
        // caller's context is ever used.
        this.context = context.getApplicationContext();
    }

    public static synchronized SFAiFreshServerManager getInstance(Context context) {
        if (instance == null) {
            instance = new SFAiFreshServerManager(context);
        }
        return instance;
    }

    public void setAiFreshServiceListener(SFAiFreshServiceListener listener) {
        this.serviceListener = listener;
    }

    /** Binds to the service app; false when it is not there or may not be bound. */
    public boolean connectToService() {
        Intent intent = new Intent().setComponent(new ComponentName(SERVER_PACKAGE, SERVER_SERVICE));
        try {
            // True means only that the binding was started, not that the service is connected;
            // calls work once onServiceConnect has been heard.
            return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.e(TAG, "bindService", e);
            return false;
        }
    }

    public void disconnectService() {
        ISFAiFreshService s = service;
        if (s == null) {
            return;
        }
        // Cleared first so that calls racing with this one get the not-connected result.
        service = null;
        try {
            s.disconnectService();
        } catch (RemoteException | SecurityException e) {
            Log.e(TAG, "disconnectService", e);
        }
        // Unbinding does not trigger onServiceDisconnected, so serviceListener hears no
        // onServiceStop for this disconnect.
        context.unbindService(connection);
    }

    public SFResultInfo setAppAuth(String appAuth) {
        ISFAiFreshService s = service;
        try {
            return s == null ? notConnected() : result(s.setAppAuth(appAuth));
        } catch (RemoteException | SecurityException e) {
            return failed(e);
        }
    }

    /** The request's answer comes back at once; the init's own result reaches listener later. */
    public SFResultInfo init(SFAiFreshParam param, final SFAiFreshInitListener listener) {
        ISFAiFreshService s = service;
        try {
            // The listener is wrapped in a binder stub that the service app can call back; a null
            // listener still sends a stub, whose callback is then dropped.
            return s == null ? notConnected() : result(s.init(param, new ISFAiFreshInitListener.Stub() {
                @Override
                public void onInitFinish(final int errCode, final String errMsg) {
                    if (listener != null) {
                        // The callback arrives on a binder thread, so it is posted to the main
                        // looper before it reaches the listener.
                        mainHandler.post(() -> listener.onInitFinish(errCode, errMsg));
                    }
                }
            }));
        } catch (RemoteException | SecurityException e) {
            return failed(e);
        }
    }

    public SFResultInfo configServerApp(SFServerAppConfig config) {
        // Only this one value is copied into the object sent to the service app.
        SFServerAppConfigInner inner = new SFServerAppConfigInner();
        inner.enableCamera = config.cameraSettings.enableCamera;
        ISFAiFreshService s = service;
        try {
            return s == null ? notConnected() : result(s.configServerApp(inner));
        } catch (RemoteException | SecurityException e) {
            return failed(e);
        }
    }

    public SFResultInfo checkLicense() {
        ISFAiFreshService s = service;
        try {
            return s == null ? notConnected() : result(s.checkLicense());
        } catch (RemoteException | SecurityException e) {
            return failed(e);
        }
    }

    /** Recognizes image (null: the service app's own camera); the matches go into results. */
    public SFResultInfo recognize(Bitmap image, int topN, List<SFMatchResult> results) {
        ISFAiFreshService s = service;
        try {
            // Across processes, the matches are read from the reply into results by the Proxy's
            // call after the transaction returns.
            return s == null ? notConnected() : result(s.recognize(image, topN, results));
        } catch (RemoteException | SecurityException e) {
            return failed(e);
        }
    }

    public SFResultInfo feedback(SFProductInfo productInfo) {
        ISFAiFreshService s = service;
        try {
            return s == null ? notConnected() : result(s.feedback(productInfo));
        } catch (RemoteException | SecurityException e) {
            return failed(e);
        }
    }

    /** Opens the service app's settings on page (an SP.INTENT_SETTINGS_PAGE_VALUE_*). */
    public SFResultInfo startSettingsActivity(String page) {
        return start(SERVER_SETTINGS, SFServerConstant.SP.INTENT_SETTINGS_PAGE_NAME, page);
    }

    /** Opens the service app's activation screen with the licence number filled in. */
    public SFResultInfo startActivateActivity(String licenseNo) {
        return start(SERVER_ACTIVATE, SFServerConstant.SP.INTENT_LICENSENO, licenseNo);
    }

    private SFResultInfo start(String activity, String key, String value) {
        Intent intent = new Intent().setComponent(new ComponentName(SERVER_PACKAGE, activity))
                .putExtra(key, value).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            // Success here means only that the activity was started; its outcome is not reported
            // back.
            return new SFResultInfo(SFServerConstant.ResultCode.SF_Fun_Success, "success");
        } catch (ActivityNotFoundException | SecurityException e) {
            return failed(e);
        }
    }

    private static SFResultInfo result(SFErrorCode error) {
        // The service app's SFErrorCode is copied by code and message, and a missing answer still
        // yields a result, so callers never get null.
        return error == null ? new SFResultInfo(SFServerConstant.ResultCode.SF_Err_UNKNOWN, "no answer")
                : new SFResultInfo(error.code, error.message);
    }

    private static SFResultInfo notConnected() {
        return new SFResultInfo(SFServerConstant.ResultCode.SF_Err_APP_SERVICE_DISCONNECT, "service not connected");
    }

    private static SFResultInfo failed(Exception e) {
        Log.e(TAG, "service call", e);
        // Example: a dead service process surfaces as a RemoteException and maps to
        // SF_Err_APP_SERVICE_REMOTE_EXCEPTION, and a missing permission gives the
        // PERMISSION_DENIED code. Anything else, such as ActivityNotFoundException, gives
        // SF_Err_FUNCTION_EXCEPTION.
        int code = e instanceof RemoteException ? SFServerConstant.ResultCode.SF_Err_APP_SERVICE_REMOTE_EXCEPTION
                : e instanceof SecurityException ? SFServerConstant.ResultCode.SF_Err_APP_SERVICE_PERMISSION_DENIED
                : SFServerConstant.ResultCode.SF_Err_FUNCTION_EXCEPTION;
        return new SFResultInfo(code, String.valueOf(e));
    }
}
