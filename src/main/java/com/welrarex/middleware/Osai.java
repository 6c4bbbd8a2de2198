/*
 * Declares everything the middleware asks of its recognition engine and camera, in six groups:
 * licence and device state, recognition, a gallery of learned SKUs, data sharing over a port, the
 * serial port, and camera settings. The interface holds no state or logic of its own. Results come
 * back as booleans, int codes, strings, byte arrays or the beans DeviceInfo, UpgradeInfo,
 * FeatureInfo and XYWHArea. The camera group is typed with CameraManager.SelectionRule and
 * UsbDevice, so implementations can steer which camera is read.
 */
package com.welrarex.middleware;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.bean.UpgradeInfo;
import com.welrarex.middleware.callback.RecognitionCallback;
import com.welrarex.middleware.callback.SerialDataCallback;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middleware.image.ImageData;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.IsReadyStateArg;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.ProtocolType;
import com.welrarex.middlewareInterface.bean.XYWHArea;

import java.util.List;

/**
 * The recognition engine and the camera it reads, as the middleware uses them.
 */
public interface Osai {
    // licence and device state
    boolean osaiInit();

    boolean osaiUnInit();

    boolean isReady();

    int deviceIsActivated();

    boolean deviceActivate(String domain, String cdKey, String userCode, String appCode);

    int appIdActivate(String appId, String code);

    boolean requestTrialPermission();

    int getLastErrorCode();

    DeviceInfo getDeviceInfo();

    DeviceInfo getHistoryDeviceInfo();

    int getActivateStatusBeforeInit(boolean exceptSerial);

    UpgradeInfo getUpgradeInfo();

    UpgradeInfo getUpgradeInfoBeforeInit();

    boolean unbind();

    void setDeviceSn(String sn);

    boolean setShopInfo(String storeName, String storeUser, String phoneNumber);

    byte[] getQRCode(String type);

    String getModelVersion();

    String getSdkVersion();

    int checkNewModelUpgrade();

    int upgradeModel();

    // recognition
    ImageData getCameraImageData();

    ImageData getBitmapImageData(Bitmap bitmap);

    /**
     * Takes an ImageData, and getCameraImageData and getBitmapImageData are the two methods here
     * that produce one; code and topK are passed through unchanged.
     */
    String aiRecognition(ImageData image, int code, int topK);

    String aiFastRecognition(ImageData image);

    boolean isReadyState(IsReadyStateArg arg);

    /**
     * The callback receives each result as a string through onRecognitionCallback.
     */
    void regIsReadyStateCallback(RecognitionCallback callback);

    byte[] visRecImg(boolean isVisIR, String outputFileName);

    String thmbyMultiName(String keyCode, String path);

    // gallery
    boolean aiGalleryLearn(String sku, String imageUri, boolean isStandard, int ref);

    /**
     * This overload takes only the SKU and ref; the four-argument form above also takes an image
     * URI and whether that image is standard.
     */
    boolean aiGalleryLearn(String sku, int ref);

    boolean aiGalleryFastLearn(String sku, String path, int[] ids);

    boolean aiGalleryBatchLearn(String path, int isFull);

    boolean aiGalleryDeleteSku(String sku, int isTemp);

    boolean aiGalleryRenameSku(String newSku, String oldSku);

    /**
     * The products array comes with a separate count, and this form reports an int while the
     * per-SKU form below reports a boolean.
     */
    int aiGalleryPreLearn(Product[] products, int count);

    boolean aiGalleryPreLearn(String sku, String path);

    String aiGalleryList();

    List<String> aiGalleryFastList();

    FeatureInfo[] getGalleryFastInfo(String sku);

    boolean clearGalleryFastInfo(String sku);

    boolean deleteGalleryFastInfo(String id);

    String exportFeature(String path);

    int loadFeature(String path);

    // data sharing
    boolean startShareData(int port);

    boolean closeShareData();

    boolean shareDataStatus();

    boolean syncData(String uri);

    // serial port
    boolean openSerial(String port, int baudrate, int databit, int checkbit, int stop, ProtocolType protocol);

    boolean closeSerial();

    /**
     * Each block read is handed to the callback as a SerialData object.
     */
    boolean asyncReadSerialData(SerialDataCallback callback);

    boolean exitAsyncReadSerialData();

    // camera
    boolean setCameraArea(XYWHArea area);

    XYWHArea getCameraArea();

    void setCameraBrightness(int brightness);

    int getCameraBrightness();

    Size getPreviewSize();

    /**
     * The rule is one of AUTO, USB or ANDROID, whose int codes 0, 1 and 2 are defined in
     * CameraManager.SelectionRule.
     */
    boolean setCameraSelectionRule(CameraManager.SelectionRule rule);

    boolean setCameraDevice(UsbDevice device);

    int getCameraPid();

    int getCameraVid();
}
