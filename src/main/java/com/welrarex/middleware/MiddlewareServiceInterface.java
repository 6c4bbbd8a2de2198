/*
 * Defines the middleware service's Binder contract and both of its halves, so a client can drive
 * the middleware from another process. The service extends MiddlewareServiceStub and implements
 * the methods, while a client passes its IBinder to asInterface and calls what it gets back. Each
 * Proxy method writes the interface token and its arguments, sends one synchronous transaction
 * under a fixed code, then reads an exception header and, for non-void methods, the result.
 * onTransact checks the token, reads the arguments in the same order, calls the implementation and
 * writes the header and any result. The ActivationCallback and Callback binders passed to
 * initialize and setCallback let the service call the client back.
 */
package com.welrarex.middleware;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.IsReadyStateArg;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;
import com.welrarex.middlewareInterface.bean.XYWHArea;

import java.util.List;
import java.util.Map;

/**
 * MiddlewareService's binder: a client gets it from bindService and calls the middleware through
 * it, also from another process (MiddlewareServiceStub.asInterface gives a Proxy there).
 */
public interface MiddlewareServiceInterface extends IInterface {

    /**
     * The ActivationCallback travels as a binder rather than as data, so the service can call it
     * after this call has returned.
     */
    void initialize(String domain, String cdKey, String userCode, String appCode, ActivationCallback callback) throws RemoteException;

    void activationByAppId(String appId, String code) throws RemoteException;

    void setCallback(Callback callback) throws RemoteException;

    String getDeviceSerial() throws RemoteException;

    void setCameraBrightness(int brightness) throws RemoteException;

    int getCameraBrightness() throws RemoteException;

    Size getPreviewSize() throws RemoteException;

    /**
     * Takes a SelectionRule's int code, the same kind of number that
     * MiddlewareConfig.writeToParcel writes for its rule.
     */
    boolean setCameraSelectionRule(int ruleCode) throws RemoteException;

    boolean setCameraDevice(UsbDevice device) throws RemoteException;

    int getCameraPid() throws RemoteException;

    int getCameraVid() throws RemoteException;

    String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config) throws RemoteException;

    void getDeviceExpireTime() throws RemoteException;

    String[] getResults() throws RemoteException;

    String[] recognize(RecognizeConfig config) throws RemoteException;

    /**
     * Takes no argument, unlike recognize, which sends a RecognizeConfig that may be null.
     */
    String[] recognizeDefault() throws RemoteException;

    void recognizeReadyState(IsReadyStateArg state) throws RemoteException;

    boolean saveRecognizedPicture(String path) throws RemoteException;

    void update(String keyCode) throws RemoteException;

    boolean learnBitmap(String keyCode, Bitmap bitmap, boolean isStandard) throws RemoteException;

    void preLearn(List<Product> products) throws RemoteException;

    boolean preLearnPath(String sku, String path) throws RemoteException;

    void delete(String sku) throws RemoteException;

    boolean reviseSku(String oldSku, String newSku) throws RemoteException;

    /**
     * The crop area crosses as an XYWHArea, not as the CropArea type that Middleware uses.
     */
    boolean setCropArea(XYWHArea area) throws RemoteException;

    XYWHArea getCropArea() throws RemoteException;

    MiddlewareInfo getMiddlewareInfo() throws RemoteException;

    boolean revoke(String sku) throws RemoteException;

    void complete() throws RemoteException;

    String getModelVersion() throws RemoteException;

    /**
     * Returned as raw bytes. A null array is passed through as null.
     */
    byte[] getImageData() throws RemoteException;

    boolean setPreviewDisplay(Surface surface) throws RemoteException;

    void releasePreviewDisplay() throws RemoteException;

    boolean isCameraOpen() throws RemoteException;

    void clearFeature() throws RemoteException;

    boolean packFeature(String path) throws RemoteException;

    int unpackFeature(String path, boolean append) throws RemoteException;

    Bitmap getAgentQRCode() throws RemoteException;

    Bitmap getUserQRCode() throws RemoteException;

    void unbind() throws RemoteException;

    boolean ready() throws RemoteException;

    StoreInfo getStoreInfo() throws RemoteException;

    void startServer(boolean auto) throws RemoteException;

    void stopServer() throws RemoteException;

    boolean isServerStartup() throws RemoteException;

    List<FeatureInfo> getFastLearnFeature(String sku) throws RemoteException;

    void clearFastLearnFeature(String sku) throws RemoteException;

    List<String> getFastLearnList() throws RemoteException;

    /**
     * Returns an array here, whereas Middleware.getSkuList returns a Set.
     */
    String[] getSkuList() throws RemoteException;

    void deleteFastLearn(FeatureInfo info) throws RemoteException;

    int setStoreInfo(String storeName, String storeUser, String phoneNumber) throws RemoteException;

    String[] matchPicture(String keyCode, String path, boolean onlyHighScore) throws RemoteException;

    /**
     * The list form of matchPicture has its own transaction code, and its result returns as a map
     * that readMap decodes.
     */
    Map<String, String> matchPictures(List<String> keyCodes, String path, boolean onlyHighScore) throws RemoteException;

    int getActivateStatusBeforeInit(boolean exceptSerial) throws RemoteException;

    boolean syncData(String uri) throws RemoteException;

    boolean isProbation() throws RemoteException;

    void release() throws RemoteException;

    public static abstract class MiddlewareServiceStub extends Binder implements MiddlewareServiceInterface {
        private static final String DESCRIPTOR = "com.welrarex.middleware.MiddlewareServiceInterface";
        /**
         * Codes run contiguously from FIRST_CALL_TRANSACTION + 0 to + 56, that is from 1 for
         * initialize to 57 for release. onTransact's range check and both sides of every call rely
         * on these numbers, so a new method takes code 58 and moves the upper bound in onTransact.
         */
        static final int TRANSACTION_initialize = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_activationByAppId = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getDeviceSerial = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_setCameraBrightness = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getCameraBrightness = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getPreviewSize = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setCameraSelectionRule = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_setCameraDevice = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getCameraPid = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_getCameraVid = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_recognizeBitmap = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_getDeviceExpireTime = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_getResults = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_recognize = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_recognizeDefault = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_recognizeReadyState = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_saveRecognizedPicture = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_update = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_learnBitmap = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_preLearn = (IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_preLearnPath = (IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_delete = (IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_reviseSku = (IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_setCropArea = (IBinder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_getCropArea = (IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_getMiddlewareInfo = (IBinder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_revoke = (IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_complete = (IBinder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_getModelVersion = (IBinder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_getImageData = (IBinder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_setPreviewDisplay = (IBinder.FIRST_CALL_TRANSACTION + 31);
        static final int TRANSACTION_releasePreviewDisplay = (IBinder.FIRST_CALL_TRANSACTION + 32);
        static final int TRANSACTION_isCameraOpen = (IBinder.FIRST_CALL_TRANSACTION + 33);
        static final int TRANSACTION_clearFeature = (IBinder.FIRST_CALL_TRANSACTION + 34);
        static final int TRANSACTION_packFeature = (IBinder.FIRST_CALL_TRANSACTION + 35);
        static final int TRANSACTION_unpackFeature = (IBinder.FIRST_CALL_TRANSACTION + 36);
        static final int TRANSACTION_getAgentQRCode = (IBinder.FIRST_CALL_TRANSACTION + 37);
        static final int TRANSACTION_getUserQRCode = (IBinder.FIRST_CALL_TRANSACTION + 38);
        static final int TRANSACTION_unbind = (IBinder.FIRST_CALL_TRANSACTION + 39);
        static final int TRANSACTION_ready = (IBinder.FIRST_CALL_TRANSACTION + 40);
        static final int TRANSACTION_getStoreInfo = (IBinder.FIRST_CALL_TRANSACTION + 41);
        static final int TRANSACTION_startServer = (IBinder.FIRST_CALL_TRANSACTION + 42);
        static final int TRANSACTION_stopServer = (IBinder.FIRST_CALL_TRANSACTION + 43);
        static final int TRANSACTION_isServerStartup = (IBinder.FIRST_CALL_TRANSACTION + 44);
        static final int TRANSACTION_getFastLearnFeature = (IBinder.FIRST_CALL_TRANSACTION + 45);
        static final int TRANSACTION_clearFastLearnFeature = (IBinder.FIRST_CALL_TRANSACTION + 46);
        static final int TRANSACTION_getFastLearnList = (IBinder.FIRST_CALL_TRANSACTION + 47);
        static final int TRANSACTION_getSkuList = (IBinder.FIRST_CALL_TRANSACTION + 48);
        static final int TRANSACTION_deleteFastLearn = (IBinder.FIRST_CALL_TRANSACTION + 49);
        static final int TRANSACTION_setStoreInfo = (IBinder.FIRST_CALL_TRANSACTION + 50);
        static final int TRANSACTION_matchPicture = (IBinder.FIRST_CALL_TRANSACTION + 51);
        static final int TRANSACTION_matchPictures = (IBinder.FIRST_CALL_TRANSACTION + 52);
        static final int TRANSACTION_getActivateStatusBeforeInit = (IBinder.FIRST_CALL_TRANSACTION + 53);
        static final int TRANSACTION_syncData = (IBinder.FIRST_CALL_TRANSACTION + 54);
        static final int TRANSACTION_isProbation = (IBinder.FIRST_CALL_TRANSACTION + 55);
        static final int TRANSACTION_release = (IBinder.FIRST_CALL_TRANSACTION + 56);

        public MiddlewareServiceStub() {
            // Registering under DESCRIPTOR lets asInterface in the service's own process return
            // this object, so local calls run with no Parcel at all.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object within the same process, a Proxy that parcels each call otherwise.
         */
        public static MiddlewareServiceInterface asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof MiddlewareServiceInterface) {
                return (MiddlewareServiceInterface) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Decodes the map that the matchPictures case writes with writeMap. The interface's class
         * loader resolves any non-String values, and the cast to Map<String, String> is unchecked.
         */
        @SuppressWarnings("unchecked")
        static Map<String, String> readMap(Parcel parcel) {
            return parcel.readHashMap(MiddlewareServiceInterface.class.getClassLoader());
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any code outside 1 to 57, for example 58, goes to Binder.onTransact before the token
            // check. Binder.onTransact returns false for codes it does not know.
            if (code < TRANSACTION_initialize || code > TRANSACTION_release) {
                return super.onTransact(code, data, reply, flags);
            }
            // Arguments are read in the order Proxy writes them; a result follows writeNoException.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_initialize: {
                    // The four strings are read in Proxy's order, then a binder. Stub.asInterface
                    // turns a null binder into a null callback, and in the same process it hands
                    // back the caller's own object.
                    this.initialize(data.readString(), data.readString(), data.readString(), data.readString(), ActivationCallback.Stub.asInterface(data.readStrongBinder()));
                    // Void calls break out of the switch and share the writeNoException written
                    // after it.
                    break;
                }
                case TRANSACTION_activationByAppId: {
                    this.activationByAppId(data.readString(), data.readString());
                    break;
                }
                case TRANSACTION_setCallback: {
                    // The Callback binder is wrapped in the same way, so each event the service
                    // sends through it becomes a transaction into the client.
                    this.setCallback(Callback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_getDeviceSerial: {
                    String _result = this.getDeviceSerial();
                    reply.writeNoException();
                    // Calls with a result return right after the header and the value, so the
                    // shared header after the switch is written only for void calls.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setCameraBrightness: {
                    // brightness is passed on as received, with no range check on this side.
                    this.setCameraBrightness(data.readInt());
                    break;
                }
                case TRANSACTION_getCameraBrightness: {
                    int _result = this.getCameraBrightness();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPreviewSize: {
                    Size _result = this.getPreviewSize();
                    reply.writeNoException();
                    // writeTypedObject writes a presence int before the object, so a null Size
                    // reaches Proxy's readTypedObject as null.
                    reply.writeTypedObject(_result, 0);
                    return true;
                }
                case TRANSACTION_setCameraSelectionRule: {
                    boolean _result = this.setCameraSelectionRule(data.readInt());
                    reply.writeNoException();
                    // Booleans travel as 1 or 0, and Proxy turns any non-zero int back into true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setCameraDevice: {
                    // A null UsbDevice arrives as null, because readTypedObject reads the presence
                    // int first.
                    boolean _result = this.setCameraDevice(data.readTypedObject(UsbDevice.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getCameraPid: {
                    int _result = this.getCameraPid();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCameraVid: {
                    int _result = this.getCameraVid();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_recognizeBitmap: {
                    // Arguments are read in the order they were written: the Bitmap first, then
                    // the RecognizeConfig, which may be null.
                    String[] _result = this.recognizeBitmap(data.readTypedObject(Bitmap.CREATOR), data.readTypedObject(RecognizeConfig.CREATOR));
                    reply.writeNoException();
                    // A null result array is written with length -1, and Proxy's createStringArray
                    // turns it back into null.
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_getDeviceExpireTime: {
                    this.getDeviceExpireTime();
                    break;
                }
                case TRANSACTION_getResults: {
                    String[] _result = this.getResults();
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_recognize: {
                    // A null config sent by Proxy arrives here as null, because readTypedObject
                    // reads the presence int first.
                    String[] _result = this.recognize(data.readTypedObject(RecognizeConfig.CREATOR));
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_recognizeDefault: {
                    String[] _result = this.recognizeDefault();
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_recognizeReadyState: {
                    // This call is void, so its reply carries only the exception header written
                    // after the switch.
                    this.recognizeReadyState(data.readTypedObject(IsReadyStateArg.CREATOR));
                    break;
                }
                case TRANSACTION_saveRecognizedPicture: {
                    boolean _result = this.saveRecognizedPicture(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_update: {
                    // Only keyCode crosses; Middleware.update's isStandard and imageUri have no
                    // counterpart in this call.
                    this.update(data.readString());
                    break;
                }
                case TRANSACTION_learnBitmap: {
                    // Three arguments are read: keyCode, then the Bitmap with its presence int,
                    // then isStandard as an int. Reading them in any other order shifts every
                    // value that follows.
                    boolean _result = this.learnBitmap(data.readString(), data.readTypedObject(Bitmap.CREATOR), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_preLearn: {
                    // createTypedArrayList pairs with Proxy's writeTypedList and returns null when
                    // a null list was sent.
                    this.preLearn(data.createTypedArrayList(Product.CREATOR));
                    break;
                }
                case TRANSACTION_preLearnPath: {
                    boolean _result = this.preLearnPath(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_delete: {
                    this.delete(data.readString());
                    break;
                }
                case TRANSACTION_reviseSku: {
                    // oldSku is read before newSku, matching Proxy, so swapping the two reads
                    // would rename the SKU the opposite way.
                    boolean _result = this.reviseSku(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setCropArea: {
                    // XYWHArea crosses with the same presence-int encoding as the other typed
                    // objects.
                    boolean _result = this.setCropArea(data.readTypedObject(XYWHArea.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getCropArea: {
                    // A null area is written with a presence int of 0 and reaches Proxy as null.
                    XYWHArea _result = this.getCropArea();
                    reply.writeNoException();
                    reply.writeTypedObject(_result, 0);
                    return true;
                }
                case TRANSACTION_getMiddlewareInfo: {
                    MiddlewareInfo _result = this.getMiddlewareInfo();
                    reply.writeNoException();
                    reply.writeTypedObject(_result, 0);
                    return true;
                }
                case TRANSACTION_revoke: {
                    boolean _result = this.revoke(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_complete: {
                    this.complete();
                    break;
                }
                case TRANSACTION_getModelVersion: {
                    String _result = this.getModelVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getImageData: {
                    byte[] _result = this.getImageData();
                    reply.writeNoException();
                    // writeByteArray writes the length and then the bytes, and a null array is
                    // written as length -1.
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_setPreviewDisplay: {
                    // A parcelled Surface refers to the same underlying buffer queue as the
                    // client's Surface.
                    boolean _result = this.setPreviewDisplay(data.readTypedObject(Surface.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_releasePreviewDisplay: {
                    // Takes no Surface, unlike Middleware.removePreviewDisplay.
                    this.releasePreviewDisplay();
                    break;
                }
                case TRANSACTION_isCameraOpen: {
                    boolean _result = this.isCameraOpen();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_clearFeature: {
                    this.clearFeature();
                    break;
                }
                case TRANSACTION_packFeature: {
                    boolean _result = this.packFeature(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unpackFeature: {
                    // The path is read before the append flag, matching Proxy's order, and the int
                    // result is returned unchanged.
                    int _result = this.unpackFeature(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getAgentQRCode: {
                    // The whole Bitmap is parcelled into the reply, behind its presence int.
                    Bitmap _result = this.getAgentQRCode();
                    reply.writeNoException();
                    reply.writeTypedObject(_result, 0);
                    return true;
                }
                case TRANSACTION_getUserQRCode: {
                    Bitmap _result = this.getUserQRCode();
                    reply.writeNoException();
                    reply.writeTypedObject(_result, 0);
                    return true;
                }
                case TRANSACTION_unbind: {
                    this.unbind();
                    break;
                }
                case TRANSACTION_ready: {
                    boolean _result = this.ready();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getStoreInfo: {
                    StoreInfo _result = this.getStoreInfo();
                    reply.writeNoException();
                    reply.writeTypedObject(_result, 0);
                    return true;
                }
                case TRANSACTION_startServer: {
                    // auto arrives as the int Proxy wrote, 1 or 0, and becomes true when it is
                    // non-zero.
                    this.startServer(data.readInt() != 0);
                    break;
                }
                case TRANSACTION_stopServer: {
                    this.stopServer();
                    break;
                }
                case TRANSACTION_isServerStartup: {
                    boolean _result = this.isServerStartup();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getFastLearnFeature: {
                    List<FeatureInfo> _result = this.getFastLearnFeature(data.readString());
                    reply.writeNoException();
                    // writeTypedList pairs with Proxy's createTypedArrayList(FeatureInfo.CREATOR),
                    // which rebuilds each element.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_clearFastLearnFeature: {
                    this.clearFastLearnFeature(data.readString());
                    break;
                }
                case TRANSACTION_getFastLearnList: {
                    List<String> _result = this.getFastLearnList();
                    reply.writeNoException();
                    // writeStringList pairs with createStringArrayList in Proxy.
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_getSkuList: {
                    String[] _result = this.getSkuList();
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_deleteFastLearn: {
                    this.deleteFastLearn(data.readTypedObject(FeatureInfo.CREATOR));
                    break;
                }
                case TRANSACTION_setStoreInfo: {
                    // The three strings are read in order: store name, store user, phone number.
                    // The int result is passed back unchanged.
                    int _result = this.setStoreInfo(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_matchPicture: {
                    // keyCode, path, then onlyHighScore as an int; for example, onlyHighScore
                    // false is sent as 0 and reads back as false.
                    String[] _result = this.matchPicture(data.readString(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_matchPictures: {
                    // The key codes arrive as a string list, followed by the path and the flag.
                    // The map result is written with writeMap for readMap to decode.
                    Map<String, String> _result = this.matchPictures(data.createStringArrayList(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_getActivateStatusBeforeInit: {
                    int _result = this.getActivateStatusBeforeInit(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_syncData: {
                    boolean _result = this.syncData(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isProbation: {
                    // Answered by the service process's implementation, not by any preference in
                    // the client process.
                    boolean _result = this.isProbation();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_release: {
                    // release is void like the other cases that break, so its reply is just the
                    // shared header below.
                    this.release();
                    break;
                }
            }
            // Reached only by void calls. Proxy reads this header and, since call was given no
            // Result, reads nothing more.
            reply.writeNoException();
            return true;
        }

        /**
         * Used only when the service runs in another process. It holds the remote binder and turns
         * each method into one transact through call.
         */
        private static class Proxy implements MiddlewareServiceInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Writes a call's arguments after the token, and an empty lambda sends the token
             * alone.
             */
            private interface Args {
                void write(Parcel data);
            }

            /**
             * Reads a call's result after the exception header. Void methods pass null here
             * instead.
             */
            private interface Result<T> {
                T read(Parcel reply);
            }

            /**
             * One synchronous call: interface token, the arguments, then the remote exception if
             * any and the result.
             */
            private <T> T call(int code, Args args, Result<T> result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    args.write(_data);
                    // Flags 0 make every call synchronous, the void ones included. The caller
                    // blocks until the service's method returns, and a dead service process shows
                    // up as a RemoteException.
                    mRemote.transact(code, _data, _reply, 0);
                    // Must run before the result is read, because the service writes the header
                    // ahead of any value.
                    _reply.readException();
                    // With a null Result nothing is read and null is returned, which void methods
                    // ignore. Primitive results are boxed by the lambda and unboxed where the
                    // method returns them.
                    return result == null ? null : result.read(_reply);
                } finally {
                    // Recycled in finally, after the result has been read, so both Parcels return
                    // to the pool on success and on failure.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void initialize(String domain, String cdKey, String userCode, String appCode, ActivationCallback callback) throws RemoteException {
                call(TRANSACTION_initialize, d -> {
                    d.writeString(domain);
                    d.writeString(cdKey);
                    d.writeString(userCode);
                    d.writeString(appCode);
                    // A null callback is sent as a null binder, which the Stub turns back into a
                    // null ActivationCallback.
                    d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                }, null);
            }

            @Override
            public void activationByAppId(String appId, String code) throws RemoteException {
                call(TRANSACTION_activationByAppId, d -> {
                    d.writeString(appId);
                    d.writeString(code);
                }, null);
            }

            @Override
            public void setCallback(Callback callback) throws RemoteException {
                // The client's Callback goes as its binder, so the service can later transact into
                // this process with events.
                call(TRANSACTION_setCallback, d -> d.writeStrongBinder(callback != null ? callback.asBinder() : null), null);
            }

            @Override
            public String getDeviceSerial() throws RemoteException {
                // Only the token is sent, and the serial that comes back may be null.
                return call(TRANSACTION_getDeviceSerial, d -> {}, r -> r.readString());
            }

            @Override
            public void setCameraBrightness(int brightness) throws RemoteException {
                call(TRANSACTION_setCameraBrightness, d -> d.writeInt(brightness), null);
            }

            @Override
            public int getCameraBrightness() throws RemoteException {
                return call(TRANSACTION_getCameraBrightness, d -> {}, r -> r.readInt());
            }

            @Override
            public Size getPreviewSize() throws RemoteException {
                // readTypedObject with Size.CREATOR returns null when the service wrote no Size.
                return call(TRANSACTION_getPreviewSize, d -> {}, r -> r.readTypedObject(Size.CREATOR));
            }

            @Override
            public boolean setCameraSelectionRule(int ruleCode) throws RemoteException {
                // The rule code is sent as an int, and the boolean result comes back as 1 or 0.
                return call(TRANSACTION_setCameraSelectionRule, d -> d.writeInt(ruleCode), r -> r.readInt() != 0);
            }

            @Override
            public boolean setCameraDevice(UsbDevice device) throws RemoteException {
                // writeTypedObject writes a presence int first, so a null device can be sent.
                return call(TRANSACTION_setCameraDevice, d -> d.writeTypedObject(device, 0), r -> r.readInt() != 0);
            }

            @Override
            public int getCameraPid() throws RemoteException {
                return call(TRANSACTION_getCameraPid, d -> {}, r -> r.readInt());
            }

            @Override
            public int getCameraVid() throws RemoteException {
                return call(TRANSACTION_getCameraVid, d -> {}, r -> r.readInt());
            }

            @Override
            public String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config) throws RemoteException {
                return call(TRANSACTION_recognizeBitmap, d -> {
                    d.writeTypedObject(bitmap, 0);
                    // Written in the order the Stub reads them, the Bitmap and then the config,
                    // each preceded by its presence int.
                    d.writeTypedObject(config, 0);
                }, r -> r.createStringArray());
            }

            @Override
            public void getDeviceExpireTime() throws RemoteException {
                call(TRANSACTION_getDeviceExpireTime, d -> {}, null);
            }

            @Override
            public String[] getResults() throws RemoteException {
                return call(TRANSACTION_getResults, d -> {}, r -> r.createStringArray());
            }

            @Override
            public String[] recognize(RecognizeConfig config) throws RemoteException {
                // config may be null; it reaches the Stub as null through readTypedObject.
                return call(TRANSACTION_recognize, d -> d.writeTypedObject(config, 0), r -> r.createStringArray());
            }

            @Override
            public String[] recognizeDefault() throws RemoteException {
                return call(TRANSACTION_recognizeDefault, d -> {}, r -> r.createStringArray());
            }

            @Override
            public void recognizeReadyState(IsReadyStateArg state) throws RemoteException {
                call(TRANSACTION_recognizeReadyState, d -> d.writeTypedObject(state, 0), null);
            }

            @Override
            public boolean saveRecognizedPicture(String path) throws RemoteException {
                return call(TRANSACTION_saveRecognizedPicture, d -> d.writeString(path), r -> r.readInt() != 0);
            }

            @Override
            public void update(String keyCode) throws RemoteException {
                // Only keyCode is sent, which matches the Stub's single readString.
                call(TRANSACTION_update, d -> d.writeString(keyCode), null);
            }

            @Override
            public boolean learnBitmap(String keyCode, Bitmap bitmap, boolean isStandard) throws RemoteException {
                return call(TRANSACTION_learnBitmap, d -> {
                    d.writeString(keyCode);
                    d.writeTypedObject(bitmap, 0);
                    // isStandard goes last, as 1 or 0.
                    d.writeInt(isStandard ? 1 : 0);
                }, r -> r.readInt() != 0);
            }

            @Override
            public void preLearn(List<Product> products) throws RemoteException {
                // writeTypedList writes the size, or -1 for a null list, followed by each Product.
                call(TRANSACTION_preLearn, d -> d.writeTypedList(products), null);
            }

            @Override
            public boolean preLearnPath(String sku, String path) throws RemoteException {
                // sku first, then path, which is the order of the Stub's two readString calls.
                return call(TRANSACTION_preLearnPath, d -> {
                    d.writeString(sku);
                    d.writeString(path);
                }, r -> r.readInt() != 0);
            }

            @Override
            public void delete(String sku) throws RemoteException {
                call(TRANSACTION_delete, d -> d.writeString(sku), null);
            }

            @Override
            public boolean reviseSku(String oldSku, String newSku) throws RemoteException {
                return call(TRANSACTION_reviseSku, d -> {
                    // oldSku must stay ahead of newSku to match the Stub's reads.
                    d.writeString(oldSku);
                    d.writeString(newSku);
                }, r -> r.readInt() != 0);
            }

            @Override
            public boolean setCropArea(XYWHArea area) throws RemoteException {
                return call(TRANSACTION_setCropArea, d -> d.writeTypedObject(area, 0), r -> r.readInt() != 0);
            }

            @Override
            public XYWHArea getCropArea() throws RemoteException {
                // Returns null when the service wrote a presence int of 0.
                return call(TRANSACTION_getCropArea, d -> {}, r -> r.readTypedObject(XYWHArea.CREATOR));
            }

            @Override
            public MiddlewareInfo getMiddlewareInfo() throws RemoteException {
                return call(TRANSACTION_getMiddlewareInfo, d -> {}, r -> r.readTypedObject(MiddlewareInfo.CREATOR));
            }

            @Override
            public boolean revoke(String sku) throws RemoteException {
                return call(TRANSACTION_revoke, d -> d.writeString(sku), r -> r.readInt() != 0);
            }

            @Override
            public void complete() throws RemoteException {
                call(TRANSACTION_complete, d -> {}, null);
            }

            @Override
            public String getModelVersion() throws RemoteException {
                return call(TRANSACTION_getModelVersion, d -> {}, r -> r.readString());
            }

            @Override
            public byte[] getImageData() throws RemoteException {
                // createByteArray returns null when the service wrote a null array.
                return call(TRANSACTION_getImageData, d -> {}, r -> r.createByteArray());
            }

            @Override
            public boolean setPreviewDisplay(Surface surface) throws RemoteException {
                // A null surface is written as absent and reaches the service as null.
                return call(TRANSACTION_setPreviewDisplay, d -> d.writeTypedObject(surface, 0), r -> r.readInt() != 0);
            }

            @Override
            public void releasePreviewDisplay() throws RemoteException {
                call(TRANSACTION_releasePreviewDisplay, d -> {}, null);
            }

            @Override
            public boolean isCameraOpen() throws RemoteException {
                return call(TRANSACTION_isCameraOpen, d -> {}, r -> r.readInt() != 0);
            }

            @Override
            public void clearFeature() throws RemoteException {
                call(TRANSACTION_clearFeature, d -> {}, null);
            }

            @Override
            public boolean packFeature(String path) throws RemoteException {
                return call(TRANSACTION_packFeature, d -> d.writeString(path), r -> r.readInt() != 0);
            }

            @Override
            public int unpackFeature(String path, boolean append) throws RemoteException {
                return call(TRANSACTION_unpackFeature, d -> {
                    d.writeString(path);
                    // append is written after the path, as 1 or 0.
                    d.writeInt(append ? 1 : 0);
                }, r -> r.readInt());
            }

            @Override
            public Bitmap getAgentQRCode() throws RemoteException {
                // The Bitmap is rebuilt from the reply with Bitmap.CREATOR, or is null if absent.
                return call(TRANSACTION_getAgentQRCode, d -> {}, r -> r.readTypedObject(Bitmap.CREATOR));
            }

            @Override
            public Bitmap getUserQRCode() throws RemoteException {
                return call(TRANSACTION_getUserQRCode, d -> {}, r -> r.readTypedObject(Bitmap.CREATOR));
            }

            @Override
            public void unbind() throws RemoteException {
                call(TRANSACTION_unbind, d -> {}, null);
            }

            @Override
            public boolean ready() throws RemoteException {
                return call(TRANSACTION_ready, d -> {}, r -> r.readInt() != 0);
            }

            @Override
            public StoreInfo getStoreInfo() throws RemoteException {
                return call(TRANSACTION_getStoreInfo, d -> {}, r -> r.readTypedObject(StoreInfo.CREATOR));
            }

            @Override
            public void startServer(boolean auto) throws RemoteException {
                // auto is sent as 1 or 0.
                call(TRANSACTION_startServer, d -> d.writeInt(auto ? 1 : 0), null);
            }

            @Override
            public void stopServer() throws RemoteException {
                call(TRANSACTION_stopServer, d -> {}, null);
            }

            @Override
            public boolean isServerStartup() throws RemoteException {
                return call(TRANSACTION_isServerStartup, d -> {}, r -> r.readInt() != 0);
            }

            @Override
            public List<FeatureInfo> getFastLearnFeature(String sku) throws RemoteException {
                // createTypedArrayList rebuilds each FeatureInfo with its CREATOR, and a null list
                // written by the service comes back as null.
                return call(TRANSACTION_getFastLearnFeature, d -> d.writeString(sku), r -> r.createTypedArrayList(FeatureInfo.CREATOR));
            }

            @Override
            public void clearFastLearnFeature(String sku) throws RemoteException {
                call(TRANSACTION_clearFastLearnFeature, d -> d.writeString(sku), null);
            }

            @Override
            public List<String> getFastLearnList() throws RemoteException {
                // Reads the list that the Stub wrote with writeStringList.
                return call(TRANSACTION_getFastLearnList, d -> {}, r -> r.createStringArrayList());
            }

            @Override
            public String[] getSkuList() throws RemoteException {
                // Returns an array that may be null, decoded by createStringArray.
                return call(TRANSACTION_getSkuList, d -> {}, r -> r.createStringArray());
            }

            @Override
            public void deleteFastLearn(FeatureInfo info) throws RemoteException {
                // A null FeatureInfo is sent as absent and reaches the Stub as null.
                call(TRANSACTION_deleteFastLearn, d -> d.writeTypedObject(info, 0), null);
            }

            @Override
            public int setStoreInfo(String storeName, String storeUser, String phoneNumber) throws RemoteException {
                return call(TRANSACTION_setStoreInfo, d -> {
                    d.writeString(storeName);
                    d.writeString(storeUser);
                    // Three strings in the Stub's read order: store name, store user, phone
                    // number. The int result follows the header.
                    d.writeString(phoneNumber);
                }, r -> r.readInt());
            }

            @Override
            public String[] matchPicture(String keyCode, String path, boolean onlyHighScore) throws RemoteException {
                return call(TRANSACTION_matchPicture, d -> {
                    d.writeString(keyCode);
                    d.writeString(path);
                    d.writeInt(onlyHighScore ? 1 : 0);
                }, r -> r.createStringArray());
            }

            @Override
            public Map<String, String> matchPictures(List<String> keyCodes, String path, boolean onlyHighScore) throws RemoteException {
                // The keys go as a string list, matched by the Stub's createStringArrayList, and
                // the reply map is decoded by readMap with the interface's class loader.
                return call(TRANSACTION_matchPictures, d -> {
                    d.writeStringList(keyCodes);
                    d.writeString(path);
                    d.writeInt(onlyHighScore ? 1 : 0);
                }, r -> readMap(r));
            }

            @Override
            public int getActivateStatusBeforeInit(boolean exceptSerial) throws RemoteException {
                // exceptSerial is sent as 1 or 0, and the int status is returned unchanged.
                return call(TRANSACTION_getActivateStatusBeforeInit, d -> d.writeInt(exceptSerial ? 1 : 0), r -> r.readInt());
            }

            @Override
            public boolean syncData(String uri) throws RemoteException {
                // The uri string is sent as it is, and the result returns as 1 or 0.
                return call(TRANSACTION_syncData, d -> d.writeString(uri), r -> r.readInt() != 0);
            }

            @Override
            public boolean isProbation() throws RemoteException {
                return call(TRANSACTION_isProbation, d -> {}, r -> r.readInt() != 0);
            }

            @Override
            public void release() throws RemoteException {
                // Blocks until the service's release has returned, like every other Proxy call.
                call(TRANSACTION_release, d -> {}, null);
            }
        }
    }
}
