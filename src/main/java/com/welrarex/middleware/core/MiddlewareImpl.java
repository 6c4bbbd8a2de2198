/*
 * Implements the Middleware API on top of an Osai backend, a camera singleton and a preference
 * store. The constructor copies and loads the bundled native libraries, works out the device
 * serial from a cached expiry and stored activation data, opens the camera on a background thread
 * if asked, and builds the Osai core with a load-progress listener. Most public methods forward to
 * osai, either directly or on a ThreadPoolExecutorUtils executor, and report results to every
 * registered MiddlewareEventCallback. A successful onInit needs two things, model loading reaching
 * 100 and a successful activation check, and the loaded/initPending pair under loadLock sends it
 * once both are done. Rank results parsed from recognition JSON are cached so that later learning
 * calls can pass the index of the chosen SKU.
 */
package com.welrarex.middleware.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.Osai;
import com.welrarex.middleware.ParamRunnable;
import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.bean.FastResult;
import com.welrarex.middleware.bean.UpgradeInfo;
import com.welrarex.middleware.callback.ActiveCallback;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.callback.RecognitionCallback;
import com.welrarex.middleware.callback.SerialDataCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.image.BitmapImageData;
import com.welrarex.middleware.utils.CommonUtils;
import com.welrarex.middleware.utils.DeviceUtils;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middleware.utils.TimeUtil;
import com.welrarex.middleware.utils.ZipUtils;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.IsReadyStateArg;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.ProtocolType;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;
import com.welrarex.middlewareInterface.bean.XYWHArea;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MiddlewareImpl extends Middleware {

    /**
     * Backend for recognition, gallery, activation, serial and data-sharing calls. It is assigned
     * last in the constructor because it needs the deviceSerial worked out before it.
     */
    private final Osai osai;
    /**
     * Copy-on-write so executor threads can iterate it while callers add or remove listeners.
     * Being a set, adding the same callback twice keeps one entry.
     */
    private final Set<MiddlewareEventCallback> callbacks = new CopyOnWriteArraySet<>();
    /**
     * Rank list from the most recent non-empty recognition payload. It is synchronized because
     * recognition, callbacks and learnFromGallery run on different threads. parseRankResult clears
     * and refills it, and complete empties it.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    private final Context appContext;
    private final String osaiPath;
    /**
     * True when activation succeeded before the model finished loading. notifyLoadProgress then
     * sends the pending onInit(0) and resets it.
     */
    private boolean initPending;
    /**
     * Set once progress 100 is reported and never reset. refreshDeviceState reads it to decide
     * whether onInit(0) can go out immediately.
     */
    private boolean loaded;
    /**
     * Whether a trial period may be requested when the device reports state 2.
     */
    private final boolean probation;
    private final boolean newPlatform;
    /**
     * Port handed to startShareData, both on an explicit startServer and on the auto-restart
     * during initialisation.
     */
    private final int port;
    private final String deviceSerial;

    /**
     * Zero-length array used only as a monitor, so that checking and updating initPending happen
     * together on both the load and the activation paths.
     */
    private final byte[] loadLock = new byte[0];

    /**
     * Registered with osai in refreshDeviceState. parseRankResult runs once per registered
     * callback, so the results list is rebuilt from the same payload for each one.
     */
    private final RecognitionCallback recognitionCallback = new RecognitionCallback() {

        @Override
        public void onRecognitionCallback(String data) {
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onRecognition(parseRankResult(data));
            }
        }
    };

    public MiddlewareImpl(@NonNull MiddlewareConfig config) {
        super();
        // Publishes this instance through the static Middleware.middleware field before any other
        // setup runs.
        Middleware.middleware = this;
        // An Activity is swapped for its application context so the long-lived field does not keep
        // the Activity. config.context itself is still used further down for the permission
        // request.
        if (config.context instanceof Activity) {
            appContext = config.context.getApplicationContext();
        } else {
            appContext = config.context;
        }
        probation = config.probation;
        port = config.port;
        osaiPath = config.osaiPath;
        newPlatform = config.newPlatform;
        MiddlewareEventCallback callback = config.callback;
        if (callback != null) {
            callbacks.add(callback);
        }
        // Must come before the NativeMiddleware call below, which needs the native libraries loaded.
        loadNativeLibs();
        // Must run before any PreferenceConfig read or write below.
        PreferenceConfig.init(appContext, config.mmkvPath);
        LogcatManager.printLogcat("==== Middleware ====");

        // osaiPath目录下是否有 .c
        File file = new File(osaiPath, ".c");
        // If the .c file exists, the native code reads the expiry from it, the file is deleted so
        // it is read only once, and the value is cached. Later starts without the file use the
        // cached value, which defaults to "0".
        String expire;
        if (file.exists()) {
            expire = NativeMiddleware.NativeGetExpireTime(file.getPath());
            LogcatManager.printLogcat("del time file %s", file.delete());
            PreferenceConfig.encode(" EXPIRE_TIME", expire);
        } else {
            expire = PreferenceConfig.decodeString(" EXPIRE_TIME", "0");
        }
        String sn;
        // When checkExpireTime returns true the serial is the plain hardware serial. Otherwise it
        // is prefixed with config.pid, so pid "P" and serial "123" give "P123".
        if (DeviceUtils.checkExpireTime(appContext, expire)) {
            sn = CommonUtils.getSerialNumber(appContext, config.vid);
        } else {
            sn = config.pid + CommonUtils.getSerialNumber(appContext, config.vid);
        }

        // The default is sn itself, so on a first run nothing is stored and the reconciliation
        // below is skipped.
        String storeSn = PreferenceConfig.decodeString("ACTIVATION_SERIAL", sn);
        // A stored serial that differs but carries the pid prefix replaces the fresh one in three
        // cases: the Bluetooth MAC matches the one saved at activation, the wlan0 MAC matches, or
        // neither MAC can be read. In any other case the freshly built serial stays.
        if (!sn.equals(storeSn) && storeSn.startsWith(config.pid)) {
            String bluetoothMac = DeviceUtils.getBluetoothMac(appContext);
            String wlan0Mac = DeviceUtils.getWlan0Mac();
            LogcatManager.printLogcat("sn不一致 %s %s", bluetoothMac, wlan0Mac);
            if (bluetoothMac != null && TextUtils.equals(bluetoothMac, PreferenceConfig.decodeString("BLUETOOTH_MAC"))) {
                LogcatManager.printLogcat("条件1符合");
                sn = storeSn;
            } else if (wlan0Mac != null && TextUtils.equals(wlan0Mac, PreferenceConfig.decodeString("WLAN0_MAC"))) {
                LogcatManager.printLogcat("条件2符合");
                sn = storeSn;
            } else if (bluetoothMac == null && wlan0Mac == null) {
                LogcatManager.printLogcat("条件3符合");
                sn = storeSn;
            }
            if (sn.length() >= 26) {
                DeviceUtils.mac2SerialNumber(appContext.getPackageName());
            }
        }
        deviceSerial = sn;
        if (config.openCamera) {
            if (config.rule == null) {
                // With no explicit rule, the CAMERA_TYPE code saved earlier is used, falling back
                // to AUTO.
                CameraManager.getInstance().setRule(CameraManager.SelectionRule.from(PreferenceConfig.decodeInt("CAMERA_TYPE", CameraManager.SelectionRule.AUTO.code)));
            } else {
                CameraManager.getInstance().setRule(config.rule);
            }
            CameraManager.getInstance().setBrightness(PreferenceConfig.decodeInt("BRIGHTNESS", 50));
            if (config.enableCameraService) {
                CameraManager.getInstance().enableCameraService(config.cameraForegroundService, config.cameraNotificationIcon, config.cameraNotificationContentTitle);
            }
            // The runtime permission request needs API 23 and an Activity. It is asynchronous, and
            // the camera open below is queued whether or not permission has been granted yet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (config.context instanceof Activity) {
                    Activity activity = (Activity) config.context;
                    if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                        activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
                    }
                }
            }
            // Opening a USB or built-in camera can block, so it runs on the "other" executor and
            // the constructor does not wait for it.
            ThreadPoolExecutorUtils.executeOnOther(() -> {
                initCamera(config);
            });
        }

        // notifyLoadProgress receives model loading progress, and its call with 100 is half of the
        // onInit handshake.
        osai = new OsaiCore(config, deviceSerial, this::notifyLoadProgress);
    }

    /**
     * A VID or PID of zero or less in the config falls back to the value stored in preferences,
     * defaulting to -1.
     */
    private void initCamera(MiddlewareConfig config) {
        CameraManager.getInstance().open(appContext, config.cameraVid <= 0 ? PreferenceConfig.decodeInt("CAMERA_VID", -1) : config.cameraVid, config.cameraPid <= 0 ? PreferenceConfig.decodeInt("CAMERA_PID", -1) : config.cameraPid, config.cameraFace);
    }

    /**
     * Forwards every progress value with a second argument of 0. At 100 it marks the model loaded
     * and sends any onInit(0) that refreshDeviceState deferred.
     */
    private void notifyLoadProgress(int progress) {
        for (MiddlewareEventCallback callback : callbacks) {
            callback.onLoadProgressChange(progress, 0);
        }
        if (progress == 100) {
            loaded = true;
            synchronized (loadLock) {
                LogcatManager.printLogcat("callInit " + initPending);
                if (initPending) {
                    for (MiddlewareEventCallback callback : callbacks) {
                        // Each listener gets its own try block, so one throwing listener does not
                        // stop the rest from being notified.
                        try {
                            callback.onInit(0);
                        } catch (Exception exception) {
                            LogcatManager.printLogcat(exception);
                        }
                    }
                    // Cleared so a repeated 100 progress does not send onInit a second time.
                    initPending = false;
                }
            }
        }
    }

    /**
     * Goes through the ABI directories in assets in order, 32-bit first. Each present set is
     * copied into files/OSAI/<abi>. libc++_shared is always recopied; the other libraries are
     * recopied only when missing or when their MD5 differs from the per-ABI constant, where index
     * 0 selects the first constant.
     */
    private void loadNativeLibs() {
        boolean sysLoad = true;
        String[] dirs = {"armeabi-v7a", "arm64-v8a"};
        for (int i = 0; i < 2; i++) {
            String dir = dirs[i];
            if (FileUtils.hasAssetDir(appContext, dir)) {
                File file = new File(appContext.getFilesDir().getPath(), "OSAI/" + dir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                File libcplusplus = new File(file, "libc++_shared.so");
                FileUtils.copyAsset(appContext, dir + "/libc++_shared.so", libcplusplus.getPath());

                File librknnrt = new File(file, "librknnrt.so");
                if (!librknnrt.exists() || !TextUtils.equals(CommonUtils.getFileMd5(librknnrt).toUpperCase(), i == 0 ? "B23AA394B1A3211931F23F9866623FF0" : "716525E82144D2B09AD8A1D8C4874D49")) {
                    FileUtils.copyAsset(appContext, dir + "/librknnrt.so", librknnrt.getPath());
                }

                File libCrypto = new File(file, "libcrypto.so");
                if (!libCrypto.exists() || !TextUtils.equals(CommonUtils.getFileMd5(libCrypto).toUpperCase(), i == 0 ? "0B5717CE74E9E18937BD3806A922085E" : "DFB04FDD3050C45D8528AC788D9E5FCD")) {
                    FileUtils.copyAsset(appContext, dir + "/libcrypto.so", libCrypto.getPath());
                }

                File libSsl = new File(file, "libssl.so");
                if (!libSsl.exists() || !TextUtils.equals(CommonUtils.getFileMd5(libSsl).toUpperCase(), i == 0 ? "D9834C2A6A4DD6501DD9C9886AEB4371" : "538842AFC8C0509895EB1588A26237AB")) {
                    FileUtils.copyAsset(appContext, dir + "/libssl.so", libSsl.getPath());
                }

                File opencv = new File(file, "libopencv_java4.so");
                if (!opencv.exists() || !TextUtils.equals(CommonUtils.getFileMd5(opencv).toUpperCase(), i == 0 ? "4A53AC686A43A5431E084E1614FC6DF5" : "D9866A541DFF21CA8597A34F8B60090F")) {
                    FileUtils.copyAsset(appContext, dir + "/libopencv_java4.so", opencv.getPath());
                }

                // Only the first directory whose whole set loads is used. sysLoad stays true after
                // an UnsatisfiedLinkError, so the next directory's copies are tried. Libraries
                // loaded before the failing one stay loaded.
                if (sysLoad) {
                    try {
                        // Loaded dependencies first: the C++ runtime before the libraries linked
                        // against it, and libcrypto before libssl.
                        System.load(libcplusplus.getPath());
                        System.load(librknnrt.getPath());
                        System.load(libCrypto.getPath());
                        System.load(libSsl.getPath());
                        System.load(opencv.getPath());
                        Log.e("MiddlewareImp", "load so success");
                        sysLoad = false;
                    } catch (UnsatisfiedLinkError error) {
                        error.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public Context getContext() {
        return appContext;
    }

    /**
     * Expects a payload shaped like {"ai":[{"rank":["A","B"]}]} and returns ["A","B"], reading
     * only the first "ai" element. Null or empty input returns an empty array without touching
     * results. Any other input clears results first, so malformed JSON or missing keys leave it
     * empty. Non-string rank entries are stringified by optString.
     */
    private String[] parseRankResult(String paramStr) {
        if (!TextUtils.isEmpty(paramStr)) {
            results.clear();
            try {
                JSONObject result = new JSONObject(paramStr);
                JSONArray ai = result.optJSONArray("ai");
                if (ai != null) {
                    if (ai.length() > 0) {
                        JSONObject object = ai.optJSONObject(0);
                        if (object != null) {
                            JSONArray rankArray = object.optJSONArray("rank");
                            if (rankArray != null) {
                                String[] res = new String[rankArray.length()];
                                for (int i = 0; i < res.length; i++) {
                                    res[i] = rankArray.optString(i);
                                    results.add(res[i]);
                                }
                                return res;
                            }
                        }
                    }
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return new String[0];
    }

    @Nullable
    @Override
    public synchronized String[] recognize(@Nullable RecognizeConfig config) {
        boolean sv = true;
        int top_k = 5;
        if (config != null) {
            top_k = config.getTop_k();
            sv = config.isSv();
        }

        // Without a config the defaults are sv true and top_k 5, which sends code 0. With sv false
        // the code equals top_k, so top_k 3 calls aiRecognition(image, 3, 3).
        int code = 0;
        if (!sv) {
            code = top_k;
        }
        return parseRankResult(osai.aiRecognition(osai.getCameraImageData(), code, top_k));
    }

    /**
     * Asynchronous variant. Results arrive through recognitionCallback, which is registered only
     * once refreshDeviceState has run.
     */
    @Override
    public void recognize(IsReadyStateArg isReadyStateArg) {
        osai.isReadyState(isReadyStateArg);
    }

    @NonNull
    @Override
    public String[] recognizeBitmap(@NonNull Bitmap bitmap, @Nullable RecognizeConfig config) {
        boolean sv = true;
        int top_k = 5;
        if (config != null) {
            top_k = config.getTop_k();
            sv = config.isSv();
        }
        int code = 0;
        if (!sv) {
            code = top_k;
        }
        return parseRankResult(osai.aiRecognition(osai.getBitmapImageData(bitmap), code, top_k));
    }

    @Nullable
    @Override
    public String[] getResults() {
        // Returns a copy, so callers cannot change the cached list.
        return results.toArray(new String[0]);
    }

    @Override
    public boolean saveRecognizedPicture(@NonNull String path) {
        // Encoded image of the last recognition. A null result from osai is reported as false
        // instead of writing an empty file.
        byte[] data = osai.visRecImg(false, null);
        if (data != null) {
            return FileUtils.writeBytes(path, data);
        } else {
            return false;
        }
    }

    @Nullable
    @Override
    public Bitmap getRecognizedBitmap() {
        byte[] data = osai.visRecImg(false, null);
        if (data != null) {
            // decodeByteArray returns null when the bytes cannot be decoded, so both null paths
            // reach the caller.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return null;
    }

    @Override
    public void update(@NonNull String keyCode, boolean isStandard, @NonNull String imageUri) {
        // Queued on the core executor and returns at once. No callback reports the outcome.
        ThreadPoolExecutorUtils.executeOnCore(() -> learnFromGallery(keyCode, imageUri, isStandard));
    }

    private void learnFromGallery(String keyCode, String imageUri, boolean isStandard) {
        // Uses the position of keyCode in the last rank list, clamping "not found" (-1) to 0. With
        // results [A,B,C], C gives 2 and D gives 0. The list is read when the task runs, not when
        // update is called.
        int res = results.indexOf(keyCode);
        osai.aiGalleryLearn(keyCode, imageUri, isStandard, Math.max(res, 0));
    }

    @Override
    public void preLearn(@Nullable List<Product> skuList) {
        // Null or empty input reports onPreLearn(0). If the engine is not ready it reports -1.
        // Otherwise it reports the count returned by aiGalleryPreLearn.
        if (skuList != null && !skuList.isEmpty()) {
            if (!ready()) {
                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onPreLearn(-1);
                }
                return;
            }
            ParamRunnable<List<Product>> learn = new ParamRunnable<List<Product>>(skuList) {
                @Override
                public void run() {
                    int preLearnCount = osai.aiGalleryPreLearn(skuList.toArray(new Product[0]), 0);
                    for (MiddlewareEventCallback callback : callbacks) {
                        callback.onPreLearn(preLearnCount);
                    }
                }
            };
            // Off the main thread the learning runs inline, so onPreLearn fires before this method
            // returns. On the main thread it is moved to the "other" executor.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ThreadPoolExecutorUtils.executeOnOther(learn);
            } else {
                learn.run();
            }
        } else {
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onPreLearn(0);
            }
        }
    }

    @Override
    public boolean preLearn(@NonNull String sku, @NonNull String path) {
        return osai.aiGalleryPreLearn(sku, path);
    }

    @Override
    public boolean learnBitmap(@NonNull String keyCode, @NonNull Bitmap bitmap, boolean isStandard) {
        boolean success = false;
        if (isStandard) {
            FastResult fastResult = JsonUtil.fromJson(osai.aiFastRecognition(new BitmapImageData(bitmap)), FastResult.class);
            if (fastResult != null && fastResult.result != null && fastResult.result.length > 0) {
                success = osai.aiGalleryFastLearn(keyCode, "", new int[]{fastResult.result[0].id});
            }
        } else {
            String feature = osai.aiRecognition(osai.getBitmapImageData(bitmap), 0, 1);
            if (!TextUtils.isEmpty(feature)) {
                success = osai.aiGalleryLearn(keyCode, 0);
            }
        }
        return success;
    }

    @Override
    public void learnDir(@NonNull File file) {
        // Runs in the background. A missing directory is skipped silently, and no callback reports
        // completion.
        ThreadPoolExecutorUtils.executeOnOther(new Runnable() {
            @Override
            public void run() {
                if (file != null && file.exists()) {
                    osai.aiGalleryBatchLearn(file.getPath(), 0);
                }
            }
        });
    }

    @Override
    public void activationDevice(@NonNull final String domain, @NonNull final String cdKey, @NonNull final String userCode, @NonNull final String appCode, @Nullable final ActiveCallback callback) {
        ThreadPoolExecutorUtils.executeOnCore(() -> activateDevice(domain, cdKey, userCode, appCode, callback));
    }

    /**
     * Success maps to 0, backend error 6001 to 4, and any other error to 7. An explicit
     * ActiveCallback receives onActive; without one the code goes to every listener as onInit.
     */
    private void activateDevice(@NonNull String domain, @NonNull String cdKey, @NonNull String userCode, @NonNull String appCode, @Nullable ActiveCallback callback) {
        int code;
        if (osai.deviceActivate(domain, cdKey, userCode, appCode)) {
            code = 0;
        } else {
            code = osai.getLastErrorCode();
            if (code == 6001) {
                code = 4;
            } else {//其余错误
                code = 7;
            }
        }
        if (callback != null) {
            callback.onActive(code);
        } else {
            for (MiddlewareEventCallback callback1 : callbacks) {
                callback1.onInit(code);
            }
        }
    }

    @Override
    public void activationByAppId(@NonNull String appId, @NonNull String code) {
        ThreadPoolExecutorUtils.executeOnCore(() -> doActivateByAppId(appId, code));
    }

    /**
     * Maps the backend result: 0 and 1 become 0, -1 becomes 4, -2 becomes 7, and anything else 5.
     * The result is always sent through onInit to every listener.
     */
    private void doActivateByAppId(@NonNull String appId, @NonNull String code) {
        int rlt = 5;
        switch (osai.appIdActivate(appId, code)) {
            case 0:
                rlt = 0;
                break;
            case 1:
                rlt = 0;
                break;
            case -1:
                rlt = 4;
                break;
            case -2:
                rlt = 7;
                break;
            default:
                rlt = 5;
                break;
        }
        // 通知激活接口
        for (MiddlewareEventCallback callback : callbacks) {
            callback.onInit(rlt);
        }
    }

    @Override
    public void removeMiddlewareEventCallback(@NonNull MiddlewareEventCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public String getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public void setCameraBrightness(int brightness) {
        osai.setCameraBrightness(brightness);
    }

    @Override
    public int getCameraBrightness() {
        return osai.getCameraBrightness();
    }

    @Override
    public Size getPreviewSize() {
        return osai.getPreviewSize();
    }

    @Override
    public boolean setCameraSelectionRule(CameraManager.SelectionRule rule) {
        return osai.setCameraSelectionRule(rule);
    }

    @Override
    public boolean setCameraDevice(UsbDevice device) {
        return osai.setCameraDevice(device);
    }


    @Override
    public int getCameraPid() {
        return osai.getCameraPid();
    }

    @Override
    public int getCameraVid() {
        return osai.getCameraVid();
    }

    @Override
    public void getDeviceExpireTime() {
        // Returns nothing itself. The activation state is worked out on the core executor and
        // reported only through onInit.
        ThreadPoolExecutorUtils.executeOnCore(this::refreshDeviceState);
    }

    /**
     * A state other than -3 is treated as already initialised and read from getDeviceInfo. -3 runs
     * osaiInit and then asks for the state again. Both paths map the state the same way: 3, -1 and
     * 0 give 1; 1 gives 0; 2 gives 0 only if probation is allowed and the trial request succeeds,
     * otherwise 1; -5 and -4 give 4; anything else gives 5. A failed osaiInit also gives 5.
     */
    private void refreshDeviceState() {
        int expireCode = 0;
        int res = osai.deviceIsActivated();
        if (res != -3) {
            DeviceInfo deviceInfo = osai.getDeviceInfo();
            switch (deviceInfo.getActivated()) {
                case 3:
                case -1:
                case 0:
                    Log.e("MiddlewareImp", "getDeviceInfo " + deviceInfo.getActivated());
                    expireCode = 1;
                    break;
                case 1:
                    PreferenceConfig.encode("STORE_NAME", deviceInfo.getShop_name());
                    PreferenceConfig.encode("USER_NAME", deviceInfo.getShop_contact());
                    PreferenceConfig.encode("PHONE_NUMBER", deviceInfo.getShop_phone());
                    break;
                case 2://试用期
                    if (!probation || !osai.requestTrialPermission()) {
                        expireCode = 1;
                    }
                    break;
                case -5:
                case -4:
                    expireCode = 4;
                    break;
                default:
                    expireCode = 5;
                    break;
            }
        } else {
            boolean successed = osai.osaiInit();
            // Registered whether or not init succeeded, so the asynchronous recognize path has a
            // receiver.
            osai.regIsReadyStateCallback(recognitionCallback);
            if (successed) {
                // The sharing server restarts on init only if startServer(true) saved
                // AUTO_START_SYNC earlier and stopServer has not cleared it since.
                if (PreferenceConfig.decodeBoolean("AUTO_START_SYNC", false)) {
                    osai.startShareData(port);
                }
                res = osai.deviceIsActivated();
                switch (res) {
                    case 3:
                    case -1:
                    case 0:
                        LogcatManager.printLogcat("getDeviceExpireTime expire %d", res);
                        expireCode = 1;
                        break;
                    case 1:
                        break;
                    case 2://试用期
                        if (!probation || !osai.requestTrialPermission()) {
                            LogcatManager.printLogcat("getDeviceExpireTime 申请试用期失败 %s", probation);
                            expireCode = 1;
                        }
                        break;
                    case -5:
                    case -4:
                        expireCode = 4;
                        break;
                    default:
                        expireCode = 5;
                        break;
                }
                // On success, store details, theme and the trial flag are cached for getStoreInfo,
                // getExtra and getMiddlewareInfo. The trial flag is true when a fresh state query
                // returns 2.
                if (expireCode == 0) {
                    DeviceInfo deviceInfo = osai.getDeviceInfo();
                    PreferenceConfig.encode("STORE_NAME", deviceInfo.getShop_name());
                    PreferenceConfig.encode("USER_NAME", deviceInfo.getShop_contact());
                    PreferenceConfig.encode("PHONE_NUMBER", deviceInfo.getShop_phone());
                    Log.e("MiddlewareImp", "theme " + deviceInfo.getTheme());
                    PreferenceConfig.encode("EXTRA_THEME", deviceInfo.getTheme());
                    PreferenceConfig.encode("PROBATION", osai.deviceIsActivated() == 2);
                    // The serial and MACs are saved only once. The constructor compares against
                    // these values when the derived serial changes on a later start.
                    if (PreferenceConfig.decodeString("ACTIVATION_SERIAL", null) == null) {
                        PreferenceConfig.encode("ACTIVATION_SERIAL", deviceSerial);
                        PreferenceConfig.encode("EHT_MAC", CommonUtils.getEthMac());
                        PreferenceConfig.encode("BLUETOOTH_MAC", DeviceUtils.getBluetoothMac(appContext));
                        PreferenceConfig.encode("WLAN0_MAC", DeviceUtils.getWlan0Mac());
                    }
                }
            } else {
                expireCode = 5;
            }
        }
        LogcatManager.printLogcat("getDeviceExpireTime err %d", expireCode);
        // Success goes through the loadLock handshake: it is sent now if the model has loaded,
        // otherwise deferred to notifyLoadProgress. Error codes are sent at once whatever the load
        // state.
        if (expireCode == 0) {
            synchronized (loadLock) {
                LogcatManager.printLogcat("loadSuccess %s", loaded);
                if (loaded) {
                    for (MiddlewareEventCallback callback : callbacks) {
                        try {
                            callback.onInit(expireCode);
                        } catch (Exception exception) {
                            LogcatManager.printLogcat(exception);
                        }
                    }
                } else {
                    initPending = true;
                }
            }
        } else {
            for (MiddlewareEventCallback callback : callbacks) {
                try {
                    callback.onInit(expireCode);
                } catch (Exception exception) {
                    LogcatManager.printLogcat(exception);
                }
            }
        }
    }


    @Override
    public boolean ready() {
        return osai.isReady();
    }

    @Override
    public void addMiddlewareEventCallback(@NonNull MiddlewareEventCallback callback) {
        // The null check guards callers that ignore the annotation. Adding an existing callback
        // has no effect.
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    @Override
    public synchronized boolean revoke(@NonNull String sku) {
        return osai.aiGalleryDeleteSku(sku, 1);
    }

    @Override
    public void delete(@NonNull String sku) {
        // Empty SKUs are ignored. The deletion is queued on the core executor, and no callback
        // reports it.
        if (!TextUtils.isEmpty(sku)) {
            ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
                @Override
                public void run() {
                    osai.aiGalleryDeleteSku(sku, 0);
                }
            });
        }
    }

    @Override
    public boolean reviseSku(@NonNull String oldSku, @NonNull String newSku) {
        // The backend takes the new name first and the old name second, the reverse of this
        // method's parameters.
        return osai.aiGalleryRenameSku(newSku, oldSku);
    }

    @Override
    public boolean setCropArea(@NonNull CropArea area) {
        return osai.setCameraArea(area);
    }

    @Nullable
    @Override
    public CropArea getCropArea() {
        // A missing or empty area is reported as null instead of an empty CropArea.
        XYWHArea cropArea = osai.getCameraArea();
        if (cropArea != null && !cropArea.isEmpty()) {
            return new CropArea(cropArea);
        }
        return null;
    }

    @NonNull
    @Override
    public MiddlewareInfo getMiddlewareInfo() {
        // Expiry rules: no history gives 0; states 1, -1 and 2 use the stored deadline in millis,
        // or a fixed constant when the deadline is empty; state 0 gives 0. Any other state leaves
        // the expiry at MiddlewareInfo's default. The probation flag comes from the preference
        // written by refreshDeviceState.
        MiddlewareInfo info = new MiddlewareInfo();
        info.setVer(osai.getSdkVersion());
        info.setDeviceSerial(deviceSerial);
        info.setModelVersion(getModelVersion());
        info.setProbation(PreferenceConfig.decodeBoolean("PROBATION", false));
        DeviceInfo model = osai.getHistoryDeviceInfo();
        if (model != null) {
            switch (osai.deviceIsActivated()) {
                case 1:
                case -1:
                case 2:
                    if (TextUtils.isEmpty(model.getDeadline())) {
                        info.setExpireTime(7258089600000L);
                    } else {
                        info.setExpireTime(TimeUtil.toMillis(model.getDeadline()));
                    }
                    break;
                case 0:
                    info.setExpireTime(0);
                    break;
            }
            info.setActivationCode(model.getCd_key());
            info.setJson(model.getJson());
        } else {
            info.setExpireTime(0);
        }
        return info;
    }

    @Override
    public void complete() {
        // Once cleared, later update calls get rank index 0 for every keyCode until the next
        // recognition.
        results.clear();
    }

    @Nullable
    @Override
    public Bitmap snapshot() {
        // Taken straight from the camera singleton, without going through osai.
        return CameraManager.getInstance().snapshot();
    }

    @Override
    public String getModelVersion() {
        return osai.getModelVersion();
    }

    @Override
    public boolean snapshot(@NonNull Bitmap bitmap) {
        return CameraManager.getInstance().snapshot(bitmap);
    }

    @Override
    public boolean setPreviewDisplay(@NonNull Surface surface) {
        return CameraManager.getInstance().setPreviewDisplay(surface);
    }

    @Override
    public void removePreviewDisplay(@NonNull Surface surface) {
        CameraManager.getInstance().removePreviewDisplay(surface);
    }

    @Override
    public boolean isCameraOpen() {
        return CameraManager.getInstance().isOpen();
    }

    @Override
    public void clearFeature() {
        // Runs on the core executor. onClearFeature fires after the delete call whatever it
        // returns.
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                osai.aiGalleryDeleteSku("*", 0);
                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onClearFeature();
                }
            }
        });
    }

    @Override
    public boolean packFeature(@NonNull File file) {
        boolean isSuccess = false;
        if (file != null && !TextUtils.isEmpty(file.getPath())) {
            if (file.exists()) {
                file.delete();
            }
            osai.exportFeature(file.getPath());
            if (file.exists()) {
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    @Override
    public int unpackFeature(@NonNull File file, boolean append) {
        int hasFeature = 0;
        if (file == null) {
            return -2;
        }
        if (!append) {
            osai.aiGalleryDeleteSku("*", 0);
        }
        SQLiteDatabase db;
        // The database route is taken when a zip contains a middleware.db entry or when the file
        // itself is named middleware.db.
        if (ZipUtils.containsEntry(file, "middleware.db") || TextUtils.equals("middleware.db", file.getName())) {
            // The extension keeps its dot, and only an exact ".zip" match is unpacked.
            final int index = file.getName().lastIndexOf(".");
            String type;
            if (index == -1) {
                type = null;
            } else {
                type = file.getName().substring(index);
            }
            File dir = null;
            File zip = null;
            if (TextUtils.equals(".zip", type)) {//ZIP包
                // The archive is copied under osaiPath and unpacked into a sibling folder with a
                // timestamp name, so the caller's file is never changed. Each later exit deletes
                // both temporaries.
                zip = new File(osaiPath, System.currentTimeMillis() + ".zip");
                FileUtils.copyFile(file.getPath(), zip.getPath());
                dir = new File(zip.getParent(), String.valueOf(System.currentTimeMillis()));
                dir.mkdir();
                try {
                    ZipUtils.unzip(zip, dir);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    FileUtils.deleteRecursively(dir);
                    zip.delete();
                    return -3;
                }
                File dbFile = new File(dir, "middleware.db");
                if (!dbFile.exists()) {
                    FileUtils.deleteRecursively(dir);
                    zip.delete();
                    return -2;
                }
                file = dbFile;
            }
            try {
                db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            } catch (Exception exception) {
                FileUtils.deleteRecursively(dir);
                FileUtils.deleteIfExists(zip);
                return -2;
            }
            // Collects the distinct feature versions so the import can be refused when none
            // matches the running model.
            Cursor c = db.rawQuery("SELECT VERSION FROM FRESH GROUP BY VERSION", null);
            if (c.getCount() == 0) {
                c.close();
                db.close();
                FileUtils.deleteRecursively(dir);
                FileUtils.deleteIfExists(zip);
                return hasFeature;
            }
            c.moveToFirst();
            while (!c.isAfterLast()) {
                if (TextUtils.equals(c.getString(0), getModelVersion())) {
                    hasFeature = 1;
                    break;
                }
                c.moveToNext();
            }
            c.close();
            if (hasFeature == 0) {
                db.close();
                FileUtils.deleteRecursively(dir);
                FileUtils.deleteIfExists(zip);
                return -4;
            }
            // The LEFT OUTER JOIN keeps features with no picture, whose path is then null. A
            // feature with several pictures appears once per picture, so count counts rows, not
            // features.
            Cursor cursor = db.rawQuery("SELECT F.CATEGORY,F.FEATURE,F.ID,F.SCORES,F.TYPE,P.PATH,F.VERSION FROM FRESH AS F LEFT OUTER JOIN PIC P ON P.FID = F.ID WHERE VERSION = ? ORDER BY F.ID ", new String[]{getModelVersion()});
            cursor.moveToFirst();
            int count = 0;
            while (!cursor.isAfterLast()) {
                String category = cursor.getString(0);
                String feature = cursor.getString(1);
                float[] floatArray = CommonUtils.parseFeature(feature);
                if (floatArray != null) {
                    // A nonzero TYPE gives 2. TYPE 0 gives 0 when SCORES is 0 and 1 otherwise, so
                    // TYPE 0 with SCORES 5 is sent as "1".
                    int isAutoAdded = 2;
                    if (cursor.getInt(4) == 0) {
                        if (cursor.getInt(3) == 0) {
                            isAutoAdded = 0;
                        } else {
                            isAutoAdded = 1;
                        }
                    }
                    Log.e("OsaiImp", "添加" + category);
                    // Added straight through NativeMiddleware, bypassing osai.
                    NativeMiddleware.NativeAddFeature(floatArray, cursor.getString(2), category, cursor.getString(5), String.valueOf(isAutoAdded),  cursor.getString(6));
                }
                // Counted even when the feature text cannot be parsed and the row is skipped.
                count++;
                cursor.moveToNext();
            }
            cursor.close();
            db.close();
            FileUtils.deleteRecursively(dir);
            FileUtils.deleteIfExists(zip);
            return count;
        } else {
            return osai.loadFeature(file.getPath());
        }
    }

    @Override
    public boolean hasNewModel() {
        // Only the value 1 means an upgrade is available. Every other value, including errors,
        // reads as false.
        return osai.checkNewModelUpgrade() == 1;
    }

    @Override
    public void upgradeModel() {
        // Runs on the core executor. Success means upgradeModel returned 0, and every listener is
        // told the outcome.
        ThreadPoolExecutorUtils.executeOnCore(() -> {
            boolean success = osai.upgradeModel() == 0;
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onUpgradeModel(success);
            }
        });
    }

    @Override
    public void configureModel(boolean autoDownload) {

    }

    @Override
    public boolean downloadNewModel() {
        return false;
    }

    @Nullable
    @Override
    public Bitmap getAgentQRCode() {
        // The "agent" and "user" selectors pick which QR image the backend returns. Undecodable or
        // missing data becomes null.
        byte[] data = osai.getQRCode("agent");
        if (data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return null;
    }

    @Nullable
    @Override
    public Bitmap getUserQRCode() {
        byte[] data = osai.getQRCode("user");
        if (data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return null;
    }

    @Override
    public void unbind() {
        // Runs on the core executor. The second argument passed to onUnbindDevice is always 0.
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                boolean success = osai.unbind();
                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onUnbindDevice(success, 0);
                }
            }
        });
    }

    @NonNull
    @Override
    public StoreInfo getStoreInfo() {
        // Reads values cached by refreshDeviceState or setStoreInfo. Before either has run, each
        // field is an empty string.
        return new StoreInfo(PreferenceConfig.decodeString("STORE_NAME", ""), PreferenceConfig.decodeString("USER_NAME", ""), PreferenceConfig.decodeString("PHONE_NUMBER", ""));
    }

    @Override
    public void startServer(boolean auto) {
        // If the engine is not ready nothing happens, and the auto flag is not saved either.
        if (!ready()) {
            return;
        }
        PreferenceConfig.encode("AUTO_START_SYNC", auto);
        osai.startShareData(port);
    }

    @Override
    public void stopServer() {
        // Clearing the auto flag keeps the next initialisation from restarting the server.
        PreferenceConfig.encode("AUTO_START_SYNC", false);
        osai.closeShareData();
    }

    @Override
    public boolean isServerStartup() {
        return osai.shareDataStatus();
    }

    @Override
    public boolean syncData(String uri) {
        return osai.syncData(uri);
    }

    @Override
    public List<FeatureInfo> getFastLearnFeature(String sku) {
        FeatureInfo[] featureInfos = osai.getGalleryFastInfo(sku);
        // Copied into an ArrayList so the caller gets a list it can modify.
        return new ArrayList<>(Arrays.asList(featureInfos));
    }

    @Override
    public void clearFastLearnFeature(String sku) {
        osai.clearGalleryFastInfo(sku);
    }

    @Override
    public List<String> getFastLearnList() {
        return osai.aiGalleryFastList();
    }

    @Override
    public Set<String> getSkuList() {
        // The backend returns a comma-separated string; duplicates collapse, so "A,B,A" gives
        // {A,B}. An empty or null string gives an empty set.
        Set<String> list = new HashSet<>();
        String skuList = osai.aiGalleryList();
        if (!TextUtils.isEmpty(skuList)) {
            Collections.addAll(list, skuList.split(","));
        }
        return list;
    }

    @Override
    public void deleteFastLearn(FeatureInfo featureInfo) {
        osai.deleteGalleryFastInfo(featureInfo.id);
    }

    @Override
    public Object getExtra(String key, Class type) {
        // Only the primitive class literals are recognised. Boxed types such as Integer.class fall
        // through to null.
        if (type == int.class) {
            return PreferenceConfig.decodeInt(key);
        } else if (type == String.class) {
            return PreferenceConfig.decodeString(key);
        } else if (type == long.class) {
            return PreferenceConfig.decodeLong(key);
        } else if (type == double.class) {
            return PreferenceConfig.decodeDouble(key, 0);
        } else if (type == boolean.class) {
            return PreferenceConfig.decodeBoolean(key, false);
        }
        return null;
    }

    @Override
    public int setStoreInfo(String storeName, String storeUser, String phoneNumber) {
        // On the new platform the values are stored locally and success is reported without any
        // checks or backend call. Otherwise empty fields return -1, -2 or -3, and the backend
        // update is queued. A return of 0 then means only that the update was queued; values are
        // cached and reported after setShopInfo.
        if (newPlatform) {
            PreferenceConfig.encode("STORE_NAME", storeName);
            PreferenceConfig.encode("USER_NAME", storeUser);
            PreferenceConfig.encode("PHONE_NUMBER", phoneNumber);
            for (MiddlewareEventCallback callback : callbacks) {
                callback.onUpdateStoreInfoResult(true);
            }
            return 0;
        }
        if (TextUtils.isEmpty(storeName)) return -1;
        if (TextUtils.isEmpty(storeUser)) return -2;
        if (TextUtils.isEmpty(phoneNumber)) return -3;
        ThreadPoolExecutorUtils.executeOnCore(new Runnable() {
            @Override
            public void run() {
                boolean success = osai.setShopInfo(storeName, storeUser, phoneNumber);
                if (success) {
                    PreferenceConfig.encode("STORE_NAME", storeName);
                    PreferenceConfig.encode("USER_NAME", storeUser);
                    PreferenceConfig.encode("PHONE_NUMBER", phoneNumber);
                }
                for (MiddlewareEventCallback callback : callbacks) {
                    callback.onUpdateStoreInfoResult(success);
                }
            }
        });
        return 0;
    }

    @Override
    public String[] matchPicture(String keyCode, String path, boolean onlyHighScore) {
        if (!ready()) {
            return null;
        }
        if (!TextUtils.isEmpty(keyCode) && !TextUtils.isEmpty(path)) {
            String information = osai.thmbyMultiName(keyCode, path);
            if (information != null && !TextUtils.isEmpty(information)) {
                return information.split(";");
            }
        }
        return null;
    }

    @Override
    public Map<String, String> matchPicture(List<String> keycodeList, String path, boolean onlyHighScore) {
        Map<String, String> result = new HashMap<>();
        if (!ready()) {
            return result;
        }
        if (keycodeList == null || keycodeList.size() == 0 || TextUtils.isEmpty(path)) {
            return result;
        }
        // Codes are joined with a trailing separator, so [A,B] becomes "A|B|".
        StringBuilder builder = new StringBuilder();
        for (String code : keycodeList) {
            builder.append(code).append("|");
        }
        String information = osai.thmbyMultiName(builder.toString(), path);
        LogcatManager.printLogcat("thmbyMultiName %s ", information);
        if (information != null) {
            // Reply segments are matched to keycodeList by position. A segment with one entry is
            // kept. One with several ";"-separated entries gives the first entry unless
            // onlyHighScore is set, in which case it gives null. So "x|y;z" with onlyHighScore
            // maps A to x and B to null. split drops trailing empty segments, so codes past the
            // last non-empty segment are left out of the map.
            String[] skus = information.split("\\|");
            for (int i = 0; i < skus.length; i++) {
                String set = null;
                if (!TextUtils.isEmpty(skus[i])) {
                    String[] temp = skus[i].split(";");
                    if (temp.length == 1) {
                        set = temp[0];
                    } else if (temp.length > 1) {
                        if (!onlyHighScore) {
                            set = temp[0];
                        }
                    }
                }
                result.put(keycodeList.get(i), set);
            }
        }
        return result;
    }

    @Override
    public boolean openSerial(String sc, int baudrate, int databit, int checkbit, int stop, ProtocolType protocol) {
        return osai.openSerial(sc, baudrate, databit, checkbit, stop, protocol);
    }

    @Override
    public boolean closeSerial() {
        return osai.closeSerial();
    }

    @Override
    public boolean asyncReadSerialData(SerialDataCallback callback) {
        return osai.asyncReadSerialData(callback);
    }

    @Override
    public boolean exitAsyncReadSerialData() {
        return osai.exitAsyncReadSerialData();
    }

    @Override
    public void setDeviceSn(String sn) {
        osai.setDeviceSn(sn);
    }

    @Override
    public UpgradeInfo getUpgradeInfo() {
        return osai.getUpgradeInfo();
    }

    @Override
    public UpgradeInfo getUpgradeInfoBeforeInit() {
        return osai.getUpgradeInfoBeforeInit();
    }

    @Override
    public int getActivateStatusBeforeInit(boolean exceptSerial) {
        // Maps the backend state: 1 becomes 0, 2 becomes -1, 3 becomes -2, and any other value 1.
        int res = osai.getActivateStatusBeforeInit(exceptSerial);
        Log.e("MiddlewareImp", "getActivateStatusBeforeInit " + res);
        int status = 1;
        switch (res) {
            case 1:
                status = 0;
                break;
            case 2:
                status = -1;
                break;
            case 3:
                status = -2;
                break;
        }
        return status;
    }

    @Override
    public void release() {
        osai.osaiUnInit();
        CameraManager.getInstance().release();
        super.release();
    }
}
