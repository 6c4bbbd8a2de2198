/*
 * Declares the JNI entry points of the native recognition library as package-private static
 * methods, plus a flag that records whether the library loaded. The static initializer runs on the
 * class's first use and tries System.loadLibrary. A failure is printed and swallowed, so the class
 * still initializes with loaded left false, and any later native call then throws
 * UnsatisfiedLinkError; callers can test loaded to avoid that.
 */
package com.welrarex.middleware.core;

import android.util.Log;

import com.welrarex.middleware.bean.DeviceInfo;
import com.welrarex.middleware.bean.UpgradeInfo;
import com.welrarex.middleware.callback.GetImageDataInterface;
import com.welrarex.middleware.callback.InitCallback;
import com.welrarex.middleware.callback.RecognitionCallback;
import com.welrarex.middleware.callback.SerialDataCallback;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.IsReadyStateArg;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.SerialData;
import com.welrarex.middlewareInterface.bean.XYWHArea;

/**
 * Only static members are declared, and nothing in this class creates an instance.
 */
class NativeMiddleware {

    static{
        Log.e("OSNN","loadLibrary");
        // Catching Throwable rather than Exception lets an UnsatisfiedLinkError, which is an
        // Error, be absorbed here instead of failing class initialization.
        try {
            System.loadLibrary("osnn5-lib");
            loaded=true;
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * The declaration has no initializer, so it does not reset the true value written by the
     * static block above, even though it appears after that block.
     */
    static boolean loaded;

    static native void NativeSetSN(String sn);
    static native int NativeDeviceIsActivated();

    static native boolean NativeRequestTrialPermission();

    static native boolean NativeDeviceActivate(String deviceId,String deviceKey,String name,String sn);

    static native int NativeAppIdActivate(String appId,String appKey);

    static native boolean NativeOsaiInit(String appId, String key, String name, String sn, String data, String storeId, String version);

    static native boolean NativeOsaiUnInit();

    static native String NativeGetModelVersion();

    static native String NativeGetSdkVersion();

    static native DeviceInfo NativeGetDeviceInfo();

    static native boolean NativeSetCameraArea(XYWHArea area);

    static native XYWHArea NativeGetCameraArea();

    static native boolean NativeIsReadyState(IsReadyStateArg arg);

    static native boolean NativePreLearn(String jsonData,String path);

    static native boolean NativeSetShopInfo(String storeId, String serial, String name);

    static native byte[] NativeGetQRCode(String data);

    static native boolean NativeSyncRunning();

    static native boolean NativeSyncData(String data);

    static native String NativeUploadFeature();

    static native int NativeDownloadFeature(String fastFeatureData);

    static native int NativeUnpackFeature(String fileName);

    static native byte[] NativeVisRecImg(boolean isVisIR, String outputFileName);

    /**
     * A frame is passed as raw bytes with its width, height, channel count and format code, and
     * the outcome returns as a single string.
     */
    static native String NativeAiRecognition(int video_id, int visir, byte[] image, int width, int height, int channel, int format);

    static native String[] NativeGetFastLearnData();

    static native void NativeLogcat(String logMsg);

    static native String NativeExportFeature(String exportPath);

    static native String NativeAiFastRecognition(byte[] image, int width, int height, int channel, int format);

    static native String NativeAiGalleryList();

    static native boolean NativeAiGalleryDeleteSku(String skuOrQr, int istemp);

    static native boolean NativeAiGalleryFilterSkus(String[] skuOrQrList, int count);

    static native int NativeAiGalleryPreLearn(Product[] products, int count);

    static native int AiGalleryBatchLearnProgress();

    static native boolean NativeAiGalleryBatchLearn(String learnfilename, int isfull);

    static native int NativeUpgradeModel();

    static native int NativeCheckNewModelUpgrade();

    static native String NativeExportSkuFeature(String skuOrQr, String exportPath);

    static native boolean NativeUnbind();

    static native boolean NativeRename(String oldSkuOrQr, String newSkuOrQr);

    static native int NativeGetLastError();

    static native void NativeAddFeature(float[] fast_featdata, String layer13_path, String name, String groupcode, String sku, String company);

    static native boolean NativeEnableEmptyPanDetection();

    static native int NativeAndoridGetActivateInfoBeforeInit(String id, String key, String deviceId, String productId, String sn, boolean to8);

    static native String NativeGetUpgradeInfoBeforeInit(String id, String key, String versionCode, String sn);

    static native DeviceInfo NativeGetHistoryDeviceInfo();

    static native UpgradeInfo NativeUpgradeInfo();

    static native String NativeFindonlineDevices(String ssid);

    static native String NativeThmbyMultiName(String imgfilepath, String sku);

    static native String NativeGetExpireTime(String sn);

    static native FeatureInfo[] NativeGetGalleryFastInfo(String sku);

    static native boolean NativeClearGalleryFastInfo(String sku);

    static native boolean NativeDeleteGalleryFastInfo(String id);

    static native boolean NativeStartShareData(int duration);

    static native boolean NativeCloseShareData();

    static native void NativeSetInitCallback(InitCallback callback);

    static native void NativeRegGetCameraImageData(GetImageDataInterface callback);

    static native void NativeRegIsReadyStateCallback(RecognitionCallback callback);

    /**
     * fastid is an int array passed alongside the image path, giving the native side a
     * caller-allocated array.
     */
    static native boolean NativeAiGalleryFastLearn(String skuOrQr, String jpgfilepath, int[] fastid);

    static native boolean NativeAiGalleryLearn(String skuOrQr, int ref_SkuorQr, String conffile, boolean coverleranbase64data);

    static native boolean NativeCloseSerial();

    static native boolean NativeAsyncReadSerialData(SerialDataCallback callback, SerialData serialData);

    static native boolean NativeExitAsyncReadSerialData();

    static native boolean NativeOpenSerial(String portStr, int baudRate, int byte_size, int parity, int stopbits, int flow_ctrl);
}
