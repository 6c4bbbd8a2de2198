/*
 * Implements Osai by passing most calls straight to NativeMiddleware's static methods, adding only
 * argument reordering, null-to-empty conversions and image release. The constructor registers the
 * init callback, a frame supplier and the serial with the engine, so the native side holds them
 * before osaiInit can run. Camera settings (brightness, selection rule, USB vid and pid) are
 * written to PreferenceConfig and pushed to the CameraManager singleton. Changing the rule or the
 * device reopens a camera on a background thread with the stored vid and pid and the configured
 * cameraFace. Recognition methods pass the image's bytes and layout to the engine and then release
 * the image.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.Osai;
import com.welrarex.middleware.base.PreferenceConfig;
import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.bean.UpgradeInfo;
import com.welrarex.middleware.callback.InitCallback;
import com.welrarex.middleware.callback.RecognitionCallback;
import com.welrarex.middleware.callback.SerialDataCallback;
import com.welrarex.middleware.camera.CameraBase;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.image.BitmapImageData;
import com.welrarex.middleware.image.CameraImageData;
import com.welrarex.middleware.image.ImageData;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.JsonUtil;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.IsReadyStateArg;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.ProtocolType;
import com.welrarex.middlewareInterface.bean.SerialData;
import com.welrarex.middlewareInterface.bean.XYWHArea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Osai over the native engine (NativeMiddleware) and the CameraManager. The camera settings are
 * kept in PreferenceConfig under the keys MiddlewareImpl reads back when it opens the camera.
 */
class OsaiCore implements Osai {

    private final Context context;
    private final String vid;
    private final String pid;
    private final String osaiPath;
    private final String serial;
    /**
     * Passed to CameraManager.open on every reopen triggered by a rule or device change.
     */
    private final int cameraFace;

    /**
     * Holds the application context rather than the given one, so a long-lived instance does not
     * keep an Activity alive.
     */
    OsaiCore(Middleware.MiddlewareConfig config, String serial, InitCallback initCallback) {
        this.context = config.context.getApplicationContext();
        this.vid = config.vid;
        this.pid = config.pid;
        this.osaiPath = config.osaiPath;
        this.serial = serial;
        this.cameraFace = config.cameraFace;
        NativeMiddleware.NativeSetInitCallback(initCallback);
        // The engine pulls frames through this supplier, and each pull gets a new CameraImageData
        // from getCameraImageData.
        NativeMiddleware.NativeRegGetCameraImageData(this::getCameraImageData);
        NativeMiddleware.NativeSetSN(serial);
    }

    @Override
    public boolean osaiInit() {
        // Makes sure the model files are present under osaiPath before the native init, which is
        // given the same path.
        FileUtils.ensureModelFiles(context, osaiPath);
        return NativeMiddleware.NativeOsaiInit(vid, pid, context.getPackageName(), serial, osaiPath, "", NativeMiddleware.NativeGetSdkVersion());
    }

    @Override
    public boolean osaiUnInit() {
        return NativeMiddleware.NativeOsaiUnInit();
    }

    /**
     * Ready when the engine is initialised and activated or on trial.
     */
    @Override
    public boolean isReady() {
        int state = NativeMiddleware.NativeDeviceIsActivated();
        return state == 1 || state == 2;
    }

    @Override
    public int deviceIsActivated() {
        return NativeMiddleware.NativeDeviceIsActivated();
    }

    @Override
    public boolean deviceActivate(String domain, String cdKey, String userCode, String appCode) {
        return NativeMiddleware.NativeDeviceActivate(domain, cdKey, userCode, appCode);
    }

    @Override
    public int appIdActivate(String appId, String code) {
        return NativeMiddleware.NativeAppIdActivate(appId, code);
    }

    @Override
    public boolean requestTrialPermission() {
        return NativeMiddleware.NativeRequestTrialPermission();
    }

    @Override
    public int getLastErrorCode() {
        return NativeMiddleware.NativeGetLastError();
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return NativeMiddleware.NativeGetDeviceInfo();
    }

    @Override
    public DeviceInfo getHistoryDeviceInfo() {
        return NativeMiddleware.NativeGetHistoryDeviceInfo();
    }

    @Override
    public int getActivateStatusBeforeInit(boolean exceptSerial) {
        // Works from the configured vid, pid, package name and serial, so it can be asked before
        // osaiInit.
        return NativeMiddleware.NativeAndoridGetActivateInfoBeforeInit(vid, pid, context.getPackageName(), pid, serial, exceptSerial);
    }

    @Override
    public UpgradeInfo getUpgradeInfo() {
        return NativeMiddleware.NativeUpgradeInfo();
    }

    @Override
    public UpgradeInfo getUpgradeInfoBeforeInit() {
        // The engine answers with a JSON string, which JsonUtil turns into an UpgradeInfo. The
        // current model version is read from the engine first to build the request.
        return JsonUtil.fromJson(NativeMiddleware.NativeGetUpgradeInfoBeforeInit(vid, pid, getModelVersion(), serial), UpgradeInfo.class);
    }

    @Override
    public boolean unbind() {
        return NativeMiddleware.NativeUnbind();
    }

    @Override
    public void setDeviceSn(String sn) {
        NativeMiddleware.NativeSetSN(sn);
    }

    @Override
    public boolean setShopInfo(String storeName, String storeUser, String phoneNumber) {
        return NativeMiddleware.NativeSetShopInfo(storeName, storeUser, phoneNumber);
    }

    @Override
    public byte[] getQRCode(String type) {
        return NativeMiddleware.NativeGetQRCode(type);
    }

    @Override
    public String getModelVersion() {
        return NativeMiddleware.NativeGetModelVersion();
    }

    @Override
    public String getSdkVersion() {
        return NativeMiddleware.NativeGetSdkVersion();
    }

    @Override
    public int checkNewModelUpgrade() {
        return NativeMiddleware.NativeCheckNewModelUpgrade();
    }

    @Override
    public int upgradeModel() {
        return NativeMiddleware.NativeUpgradeModel();
    }

    @Override
    public ImageData getCameraImageData() {
        // Each call builds a new CameraImageData, and the object is released by aiRecognition or
        // aiFastRecognition once used.
        return new CameraImageData();
    }

    @Override
    public ImageData getBitmapImageData(Bitmap bitmap) {
        return new BitmapImageData(bitmap);
    }

    /**
     * The image is released once the engine has read it.
     */
    @Override
    public String aiRecognition(ImageData image, int code, int topK) {
        String result = NativeMiddleware.NativeAiRecognition(code, topK, image.getData(), image.getWidth(), image.getHeight(), image.getDataType(), image.getColorType());
        image.release();
        return result;
    }

    @Override
    public String aiFastRecognition(ImageData image) {
        // Like aiRecognition, this releases the image after the engine returns, so the same
        // ImageData must not be passed twice.
        String result = NativeMiddleware.NativeAiFastRecognition(image.getData(), image.getWidth(), image.getHeight(), image.getDataType(), image.getColorType());
        image.release();
        return result;
    }

    @Override
    public boolean isReadyState(IsReadyStateArg arg) {
        return NativeMiddleware.NativeIsReadyState(arg);
    }

    @Override
    public void regIsReadyStateCallback(RecognitionCallback callback) {
        NativeMiddleware.NativeRegIsReadyStateCallback(callback);
    }

    @Override
    public byte[] visRecImg(boolean isVisIR, String outputFileName) {
        return NativeMiddleware.NativeVisRecImg(isVisIR, outputFileName);
    }

    @Override
    public String thmbyMultiName(String keyCode, String path) {
        // The native method takes the path first, so the arguments are passed in the reverse of
        // this method's order.
        return NativeMiddleware.NativeThmbyMultiName(path, keyCode);
    }

    @Override
    public boolean aiGalleryLearn(String sku, String imageUri, boolean isStandard, int ref) {
        return NativeMiddleware.NativeAiGalleryLearn(sku, ref, imageUri, isStandard);
    }

    @Override
    public boolean aiGalleryLearn(String sku, int ref) {
        // Same native call as the other overload, with an empty image uri and isStandard false.
        return NativeMiddleware.NativeAiGalleryLearn(sku, ref, "", false);
    }

    @Override
    public boolean aiGalleryFastLearn(String sku, String path, int[] ids) {
        return NativeMiddleware.NativeAiGalleryFastLearn(sku, path, ids);
    }

    @Override
    public boolean aiGalleryBatchLearn(String path, int isFull) {
        return NativeMiddleware.NativeAiGalleryBatchLearn(path, isFull);
    }

    @Override
    public boolean aiGalleryDeleteSku(String sku, int isTemp) {
        return NativeMiddleware.NativeAiGalleryDeleteSku(sku, isTemp);
    }

    @Override
    public boolean aiGalleryRenameSku(String newSku, String oldSku) {
        // The native rename takes the old name first, the reverse of this method's parameters.
        return NativeMiddleware.NativeRename(oldSku, newSku);
    }

    @Override
    public int aiGalleryPreLearn(Product[] products, int count) {
        return NativeMiddleware.NativeAiGalleryPreLearn(products, count);
    }

    @Override
    public boolean aiGalleryPreLearn(String sku, String path) {
        return NativeMiddleware.NativePreLearn(sku, path);
    }

    @Override
    public String aiGalleryList() {
        return NativeMiddleware.NativeAiGalleryList();
    }

    @Override
    public List<String> aiGalleryFastList() {
        String[] list = NativeMiddleware.NativeGetFastLearnData();
        // A null answer becomes an empty list. The copy into an ArrayList gives callers a list
        // they can grow, which Arrays.asList alone would not.
        return list == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(list));
    }

    @Override
    public FeatureInfo[] getGalleryFastInfo(String sku) {
        FeatureInfo[] infos = NativeMiddleware.NativeGetGalleryFastInfo(sku);
        // A null answer becomes a zero-length array, so callers can loop without a null check.
        return infos == null ? new FeatureInfo[0] : infos;
    }

    @Override
    public boolean clearGalleryFastInfo(String sku) {
        return NativeMiddleware.NativeClearGalleryFastInfo(sku);
    }

    @Override
    public boolean deleteGalleryFastInfo(String id) {
        return NativeMiddleware.NativeDeleteGalleryFastInfo(id);
    }

    @Override
    public String exportFeature(String path) {
        return NativeMiddleware.NativeExportFeature(path);
    }

    @Override
    public int loadFeature(String path) {
        return NativeMiddleware.NativeUnpackFeature(path);
    }

    @Override
    public boolean startShareData(int port) {
        return NativeMiddleware.NativeStartShareData(port);
    }

    @Override
    public boolean closeShareData() {
        return NativeMiddleware.NativeCloseShareData();
    }

    @Override
    public boolean shareDataStatus() {
        return NativeMiddleware.NativeSyncRunning();
    }

    @Override
    public boolean syncData(String uri) {
        return NativeMiddleware.NativeSyncData(uri);
    }

    @Override
    public boolean openSerial(String port, int baudrate, int databit, int checkbit, int stop, ProtocolType protocol) {
        // The protocol reaches the engine as its enum ordinal, so reordering ProtocolType's
        // constants changes what the engine receives. A null protocol sends 0, the same as the
        // first constant.
        return NativeMiddleware.NativeOpenSerial(port, baudrate, databit, checkbit, stop, protocol == null ? 0 : protocol.ordinal());
    }

    @Override
    public boolean closeSerial() {
        return NativeMiddleware.NativeCloseSerial();
    }

    @Override
    public boolean asyncReadSerialData(SerialDataCallback callback) {
        // A new SerialData is handed to the engine with the callback on every start of reading.
        return NativeMiddleware.NativeAsyncReadSerialData(callback, new SerialData());
    }

    @Override
    public boolean exitAsyncReadSerialData() {
        return NativeMiddleware.NativeExitAsyncReadSerialData();
    }

    @Override
    public boolean setCameraArea(XYWHArea area) {
        return NativeMiddleware.NativeSetCameraArea(area);
    }

    @Override
    public XYWHArea getCameraArea() {
        return NativeMiddleware.NativeGetCameraArea();
    }

    @Override
    public void setCameraBrightness(int brightness) {
        // Stored first so getCameraBrightness and a later opening see the value even if no camera
        // is open now.
        PreferenceConfig.encode("BRIGHTNESS", brightness);
        CameraManager.getInstance().setBrightness(brightness);
    }

    @Override
    public int getCameraBrightness() {
        // Returns the last value set, not one read from the camera, and 50 before any has been
        // set.
        return PreferenceConfig.decodeInt("BRIGHTNESS", 50);
    }

    /**
     * The open camera's preview size, null while none is open.
     */
    @Override
    public Size getPreviewSize() {
        // getCamera can hold a camera that is not open, so isOpen is checked rather than getCamera
        // being null.
        if (!CameraManager.getInstance().isOpen()) {
            return null;
        }
        CameraBase camera = CameraManager.getInstance().getCamera();
        return new Size(camera.getPreviewWidth(), camera.getPreviewHeight());
    }

    /**
     * Kept for the next opening, and a camera opened and not closed, even one whose opening failed,
     * is opened again under the new rule. An unknown (null) rule is refused and the rule kept.
     */
    @Override
    public boolean setCameraSelectionRule(CameraManager.SelectionRule rule) {
        if (rule == null) {
            return false;
        }
        // The rule is stored by its code under CAMERA_TYPE and then given to the manager, before
        // any reopen.
        PreferenceConfig.encode("CAMERA_TYPE", rule.code);
        CameraManager.getInstance().setRule(rule);
        if (CameraManager.getInstance().getCamera() != null) {
            // The reopen runs on another thread, so true means the rule was stored, not that the
            // camera is open under it.
            ThreadPoolExecutorUtils.executeOnOther(() -> CameraManager.getInstance().open(context, getCameraVid(), getCameraPid(), cameraFace));
        }
        return true;
    }

    /**
     * A null device means automatic choice (-1/-1). A camera opened and not closed, even one whose
     * opening failed, is opened again on the device.
     */
    @Override
    public boolean setCameraDevice(UsbDevice device) {
        // For example, a null device stores -1 for both ids, which getCameraVid and getCameraPid
        // also return when nothing was ever stored, so both cases mean automatic choice.
        PreferenceConfig.encode("CAMERA_VID", device == null ? -1 : device.getVendorId());
        PreferenceConfig.encode("CAMERA_PID", device == null ? -1 : device.getProductId());
        if (CameraManager.getInstance().getCamera() != null) {
            // The reopen reads the ids back through getCameraVid and getCameraPid, so it uses the
            // values just stored. The method returns true without waiting for it.
            ThreadPoolExecutorUtils.executeOnOther(() -> CameraManager.getInstance().open(context, getCameraVid(), getCameraPid(), cameraFace));
        }
        return true;
    }

    @Override
    public int getCameraPid() {
        // -1 when no device was ever chosen, the same as after choosing a null device.
        return PreferenceConfig.decodeInt("CAMERA_PID", -1);
    }

    @Override
    public int getCameraVid() {
        return PreferenceConfig.decodeInt("CAMERA_VID", -1);
    }
}
