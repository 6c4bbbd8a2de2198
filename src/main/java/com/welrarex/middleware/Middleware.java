/*
 * Declares the client-facing API of the AI middleware and holds the process-wide instance in a
 * volatile static field. initialize constructs a MiddlewareImpl from a MiddlewareConfig and
 * returns whatever that construction left in the static field. getInstance and isReady read the
 * field, and release clears it. A few short-form methods fill in default arguments and delegate to
 * the abstract full forms. MiddlewareConfig carries the start settings and can be parcelled
 * without its Context and callback, and ConfigBuilder assembles one, filling in an engine folder
 * when none is set.
 */
package com.welrarex.middleware;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.UpgradeInfo;
import com.welrarex.middleware.callback.ActiveCallback;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.callback.SerialDataCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.core.MiddlewareImpl;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.IsReadyStateArg;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.ProtocolType;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The AI middleware: recognition, gallery, licence and camera. initialize creates the one
 * instance; getInstance returns it until release.
 */
public abstract class Middleware {

    /**
     * Written during initialize by the implementation's constructor and cleared by release. It is
     * volatile, so getInstance and isReady on other threads see the latest assignment.
     */
    protected static volatile Middleware middleware;

    /**
     * Each call constructs a new MiddlewareImpl. What becomes of an instance that already exists
     * is left to that constructor.
     */
    public static Middleware initialize(@NonNull MiddlewareConfig config) {
        // The implementation's constructor sets the instance.
        new MiddlewareImpl(config);
        // The static field is read after construction, so the caller gets whatever the constructor
        // left there, which is null if nothing was stored.
        return middleware;
    }

    @Nullable
    public static Middleware getInstance() {
        // Null before initialize has stored an instance, and again after the current instance is
        // released.
        return middleware;
    }

    /**
     * True when an instance exists and its engine is initialised and activated.
     */
    public static boolean isReady() {
        // The field is copied once into a local, so a concurrent release cannot null it between
        // the check and the ready() call.
        Middleware instance = middleware;
        return instance != null && instance.ready();
    }

    public void release() {
        // The field is cleared only while it still points at this object, so releasing an older
        // instance leaves a newer one in place.
        if (middleware == this) {
            middleware = null;
        }
    }

    // short forms

    /**
     * Activates with an activation code; the result arrives as onInit.
     */
    public void activationDevice(@NonNull String cdKey) {
        // Empty strings are passed for domain, userCode and appCode, and no ActiveCallback is
        // supplied.
        activationDevice("", cdKey, "", "", null);
    }

    /**
     * Learns the last recognised image under keyCode.
     */
    public void update(@NonNull String keyCode) {
        // Defaults: isStandard is false and imageUri is empty.
        update(keyCode, false, "");
    }

    @Nullable
    public String[] recognize() {
        // The cast selects recognize(RecognizeConfig). A bare null would be ambiguous with
        // recognize(IsReadyStateArg).
        return recognize((RecognizeConfig) null);
    }

    public boolean isProbation() {
        // The answer is read from PreferenceConfig under the key PROBATION with false as the
        // default argument, rather than asked of the subclass. A subclass may override this
        // method.
        return PreferenceConfig.decodeBoolean("PROBATION", false);
    }

    public abstract Context getContext();

    public abstract boolean ready();

    public abstract void addMiddlewareEventCallback(@NonNull MiddlewareEventCallback callback);

    public abstract void removeMiddlewareEventCallback(@NonNull MiddlewareEventCallback callback);

    // licence

    public abstract void getDeviceExpireTime();

    public abstract void activationDevice(@NonNull String domain, @NonNull String cdKey, @NonNull String userCode, @NonNull String appCode, @Nullable ActiveCallback callback);

    public abstract void activationByAppId(@NonNull String appId, @NonNull String code);

    public abstract int getActivateStatusBeforeInit(boolean exceptSerial);

    public abstract String getDeviceSerial();

    public abstract void setDeviceSn(String sn);

    @NonNull
    public abstract MiddlewareInfo getMiddlewareInfo();

    public abstract String getModelVersion();

    public abstract void unbind();

    @Nullable
    public abstract Bitmap getAgentQRCode();

    @Nullable
    public abstract Bitmap getUserQRCode();

    @NonNull
    public abstract StoreInfo getStoreInfo();

    public abstract int setStoreInfo(String storeName, String storeUser, String phoneNumber);

    public abstract Object getExtra(String key, Class type);

    // model

    public abstract boolean hasNewModel();

    public abstract void upgradeModel();

    public abstract void configureModel(boolean autoDownload);

    public abstract boolean downloadNewModel();

    public abstract UpgradeInfo getUpgradeInfo();

    public abstract UpgradeInfo getUpgradeInfoBeforeInit();

    // recognition

    @Nullable
    public abstract String[] recognize(@Nullable RecognizeConfig config);

    public abstract void recognize(IsReadyStateArg isReadyStateArg);

    @NonNull
    public abstract String[] recognizeBitmap(@NonNull Bitmap bitmap, @Nullable RecognizeConfig config);

    @Nullable
    public abstract String[] getResults();

    public abstract void complete();

    public abstract boolean saveRecognizedPicture(@NonNull String path);

    @Nullable
    public abstract Bitmap getRecognizedBitmap();

    public abstract String[] matchPicture(String keyCode, String path, boolean onlyHighScore);

    public abstract Map<String, String> matchPicture(List<String> keycodeList, String path, boolean onlyHighScore);

    // gallery

    public abstract void update(@NonNull String keyCode, boolean isStandard, @NonNull String imageUri);

    public abstract void preLearn(@Nullable List<Product> skuList);

    public abstract boolean preLearn(@NonNull String sku, @NonNull String path);

    public abstract boolean learnBitmap(@NonNull String keyCode, @NonNull Bitmap bitmap, boolean isStandard);

    public abstract void learnDir(@NonNull File file);

    public abstract boolean revoke(@NonNull String sku);

    public abstract void delete(@NonNull String sku);

    public abstract boolean reviseSku(@NonNull String oldSku, @NonNull String newSku);

    public abstract void clearFeature();

    public abstract boolean packFeature(@NonNull File file);

    public abstract int unpackFeature(@NonNull File file, boolean append);

    public abstract List<FeatureInfo> getFastLearnFeature(String sku);

    public abstract void clearFastLearnFeature(String sku);

    public abstract List<String> getFastLearnList();

    public abstract Set<String> getSkuList();

    public abstract void deleteFastLearn(FeatureInfo featureInfo);

    // data sharing

    public abstract void startServer(boolean auto);

    public abstract void stopServer();

    public abstract boolean isServerStartup();

    public abstract boolean syncData(String uri);

    // serial port

    public abstract boolean openSerial(String sc, int baudrate, int databit, int checkbit, int stop, ProtocolType protocol);

    public abstract boolean closeSerial();

    public abstract boolean asyncReadSerialData(SerialDataCallback callback);

    public abstract boolean exitAsyncReadSerialData();

    // camera

    public abstract boolean setCropArea(@NonNull CropArea area);

    @Nullable
    public abstract CropArea getCropArea();

    public abstract void setCameraBrightness(int brightness);

    public abstract int getCameraBrightness();

    public abstract Size getPreviewSize();

    public abstract boolean setCameraSelectionRule(CameraManager.SelectionRule rule);

    public abstract boolean setCameraDevice(UsbDevice device);

    public abstract int getCameraPid();

    public abstract int getCameraVid();

    @Nullable
    public abstract Bitmap snapshot();

    public abstract boolean snapshot(@NonNull Bitmap bitmap);

    public abstract boolean setPreviewDisplay(@NonNull Surface surface);

    public abstract void removePreviewDisplay(@NonNull Surface surface);

    public abstract boolean isCameraOpen();

    /**
     * What initialize needs. context and callback stay in this process; the rest travels in a
     * Bundle (MiddlewareService reads it from "CONFIG").
     */
    public static class MiddlewareConfig implements Parcelable {
        public Context context;
        public MiddlewareEventCallback callback;
        public String vid;
        public String pid;
        public String osaiPath;
        public String mmkvPath;
        /**
         * Primitive fields left unset by the builder keep Java's defaults, 0 or false, and are
         * parcelled as those values.
         */
        public int port;
        public boolean probation;
        public boolean newPlatform;
        public boolean openCamera;
        public CameraManager.SelectionRule rule;
        public int cameraVid;
        public int cameraPid;
        public int cameraFace;
        public boolean enableCameraService;
        public boolean cameraForegroundService;
        public int cameraNotificationIcon;
        public String cameraNotificationContentTitle;
        public boolean aiForegroundService;
        public int aiNotificationIcon;
        public String aiNotificationContentTitle;

        public MiddlewareConfig() {
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them. A field added to one
         * method must go in the same position in the other, or every later field is read from the
         * wrong bytes.
         */
        protected MiddlewareConfig(Parcel in) {
            vid = in.readString();
            pid = in.readString();
            osaiPath = in.readString();
            mmkvPath = in.readString();
            port = in.readInt();
            // Booleans are stored as ints, so probation true is written as 1. Any non-zero int
            // reads back as true.
            probation = in.readInt() != 0;
            newPlatform = in.readInt() != 0;
            openCamera = in.readInt() != 0;
            // Receives rule.code, or -1 when the sender had no rule, and SelectionRule.from maps
            // that int back to a rule.
            rule = CameraManager.SelectionRule.from(in.readInt());
            cameraVid = in.readInt();
            cameraPid = in.readInt();
            cameraFace = in.readInt();
            enableCameraService = in.readInt() != 0;
            cameraForegroundService = in.readInt() != 0;
            cameraNotificationIcon = in.readInt();
            cameraNotificationContentTitle = in.readString();
            aiForegroundService = in.readInt() != 0;
            aiNotificationIcon = in.readInt();
            // context and callback stay null in a config rebuilt here, because the Parcel never
            // carries them.
            aiNotificationContentTitle = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Strings may be null, since writeString and readString carry null through unchanged.
            dest.writeString(vid);
            dest.writeString(pid);
            dest.writeString(osaiPath);
            dest.writeString(mmkvPath);
            dest.writeInt(port);
            dest.writeInt(probation ? 1 : 0);
            dest.writeInt(newPlatform ? 1 : 0);
            dest.writeInt(openCamera ? 1 : 0);
            // A null rule has no code to read, so -1 is written in its place to keep the later
            // fields aligned.
            dest.writeInt(rule == null ? -1 : rule.code);
            dest.writeInt(cameraVid);
            dest.writeInt(cameraPid);
            dest.writeInt(cameraFace);
            dest.writeInt(enableCameraService ? 1 : 0);
            dest.writeInt(cameraForegroundService ? 1 : 0);
            dest.writeInt(cameraNotificationIcon);
            dest.writeString(cameraNotificationContentTitle);
            dest.writeInt(aiForegroundService ? 1 : 0);
            dest.writeInt(aiNotificationIcon);
            dest.writeString(aiNotificationContentTitle);
        }

        @Override
        public int describeContents() {
            // Returns 0 because the Parcel carries no file descriptors.
            return 0;
        }

        /**
         * Parcel and Bundle use this to rebuild a config on the receiving side, and newArray
         * serves typed arrays.
         */
        public static final Creator<MiddlewareConfig> CREATOR = new Creator<MiddlewareConfig>() {
            @Override
            public MiddlewareConfig createFromParcel(Parcel in) {
                return new MiddlewareConfig(in);
            }

            @Override
            public MiddlewareConfig[] newArray(int size) {
                return new MiddlewareConfig[size];
            }
        };
    }

    public static class ConfigBuilder {
        /**
         * Each builder holds one config. Every setter writes into it, and build returns this same
         * object, so changes made after build still reach the returned config.
         */
        private final MiddlewareConfig config = new MiddlewareConfig();

        /**
         * Each setter returns the builder so that calls can be chained before build.
         */
        public ConfigBuilder setContext(Context context) {
            config.context = context;
            return this;
        }

        public ConfigBuilder setVid(String vid) {
            config.vid = vid;
            return this;
        }

        public ConfigBuilder setPid(String pid) {
            config.pid = pid;
            return this;
        }

        public ConfigBuilder setCallback(MiddlewareEventCallback callback) {
            config.callback = callback;
            return this;
        }

        public ConfigBuilder setOpenCamera(boolean openCamera) {
            config.openCamera = openCamera;
            return this;
        }

        /**
         * Without an engine folder, the engine works in files/OSAI of the app.
         */
        public MiddlewareConfig build() {
            // Applies only when no path is set and a Context exists, so with a null Context
            // osaiPath stays null. For example, a files folder F gives an osaiPath of F/OSAI.
            if (config.osaiPath == null && config.context != null) {
                File dir = new File(config.context.getFilesDir(), "OSAI");
                // mkdirs also creates any missing parent folders and does nothing when the folder
                // already exists.
                dir.mkdirs();
                config.osaiPath = dir.getPath();
            }
            return config;
        }
    }
}
