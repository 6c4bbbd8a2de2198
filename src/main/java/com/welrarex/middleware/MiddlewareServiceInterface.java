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

    void initialize(String s, String s1, String s2, String s3, ActivationCallback callback) throws RemoteException;

    void setOption(String s, String s1) throws RemoteException;

    void setCallback(Callback callback) throws RemoteException;

    String getVersion() throws RemoteException;

    void setMode(int mode) throws RemoteException;

    int getStatus() throws RemoteException;

    Size getPreviewSize() throws RemoteException;

    boolean isFeatureSupported(int type) throws RemoteException;

    boolean isDeviceSupported(UsbDevice device) throws RemoteException;

    int getCameraCount() throws RemoteException;

    int getCount() throws RemoteException;

    String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config2) throws RemoteException;

    void reset() throws RemoteException;

    String[] getLastResults() throws RemoteException;

    String[] recognize(RecognizeConfig config1) throws RemoteException;

    String[] getSupportedTypes() throws RemoteException;

    void setReadyState(IsReadyStateArg state) throws RemoteException;

    boolean hasModel(String s) throws RemoteException;

    void unloadModel(String s) throws RemoteException;

    boolean saveImage(String s, Bitmap bitmap, boolean atv) throws RemoteException;

    void setProducts(List<Product> products) throws RemoteException;

    boolean containsPair(String s, String s1) throws RemoteException;

    void removeItem(String s) throws RemoteException;

    boolean renameEntry(String s, String s1) throws RemoteException;

    boolean setRegion(XYWHArea area) throws RemoteException;

    XYWHArea getRegion() throws RemoteException;

    MiddlewareInfo getInfo() throws RemoteException;

    boolean isActive(String s) throws RemoteException;

    void start() throws RemoteException;

    String getName() throws RemoteException;

    byte[] getImageData() throws RemoteException;

    boolean setSurface(Surface surface) throws RemoteException;

    void stop() throws RemoteException;

    boolean isReady() throws RemoteException;

    void close() throws RemoteException;

    boolean isUsable(String s) throws RemoteException;

    int getIndex(String s, boolean b) throws RemoteException;

    Bitmap getCurrentImage() throws RemoteException;

    Bitmap getSnapshot() throws RemoteException;

    void flush() throws RemoteException;

    boolean isConnected() throws RemoteException;

    StoreInfo getStoreInfo() throws RemoteException;

    void setEnabled(boolean b) throws RemoteException;

    void connect() throws RemoteException;

    boolean isAuthenticated() throws RemoteException;

    List<FeatureInfo> getFeatures(String s) throws RemoteException;

    void enableFeature(String s) throws RemoteException;

    List<String> listDevices() throws RemoteException;

    String[] listModels() throws RemoteException;

    void addFeature(FeatureInfo info) throws RemoteException;

    int compare(String s, String s1, String s2) throws RemoteException;

    String[] search(String s, String s1, boolean b) throws RemoteException;

    Map<String, String> batchQuery(List<String> paths, String sku, boolean overwrite) throws RemoteException;

    int getCode(boolean b) throws RemoteException;

    boolean hasFile(String s) throws RemoteException;

    boolean isBusy() throws RemoteException;

    void release() throws RemoteException;

    public static abstract class MiddlewareServiceStub extends Binder implements MiddlewareServiceInterface {
        private static final String DESCRIPTOR = "com.welrarex.middleware.MiddlewareServiceInterface";
        static final int TRANSACTION_initialize = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setOption = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getVersion = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_setMode = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getStatus = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getPreviewSize = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_isFeatureSupported = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_isDeviceSupported = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getCameraCount = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_getCount = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_recognizeBitmap = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_reset = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_getLastResults = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_recognize = (IBinder.FIRST_CALL_TRANSACTION + 14);
        static final int TRANSACTION_getSupportedTypes = (IBinder.FIRST_CALL_TRANSACTION + 15);
        static final int TRANSACTION_setReadyState = (IBinder.FIRST_CALL_TRANSACTION + 16);
        static final int TRANSACTION_hasModel = (IBinder.FIRST_CALL_TRANSACTION + 17);
        static final int TRANSACTION_unloadModel = (IBinder.FIRST_CALL_TRANSACTION + 18);
        static final int TRANSACTION_saveImage = (IBinder.FIRST_CALL_TRANSACTION + 19);
        static final int TRANSACTION_setProducts = (IBinder.FIRST_CALL_TRANSACTION + 20);
        static final int TRANSACTION_containsPair = (IBinder.FIRST_CALL_TRANSACTION + 21);
        static final int TRANSACTION_removeItem = (IBinder.FIRST_CALL_TRANSACTION + 22);
        static final int TRANSACTION_renameEntry = (IBinder.FIRST_CALL_TRANSACTION + 23);
        static final int TRANSACTION_setRegion = (IBinder.FIRST_CALL_TRANSACTION + 24);
        static final int TRANSACTION_getRegion = (IBinder.FIRST_CALL_TRANSACTION + 25);
        static final int TRANSACTION_getInfo = (IBinder.FIRST_CALL_TRANSACTION + 26);
        static final int TRANSACTION_isActive = (IBinder.FIRST_CALL_TRANSACTION + 27);
        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 28);
        static final int TRANSACTION_getName = (IBinder.FIRST_CALL_TRANSACTION + 29);
        static final int TRANSACTION_getImageData = (IBinder.FIRST_CALL_TRANSACTION + 30);
        static final int TRANSACTION_setSurface = (IBinder.FIRST_CALL_TRANSACTION + 31);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 32);
        static final int TRANSACTION_isReady = (IBinder.FIRST_CALL_TRANSACTION + 33);
        static final int TRANSACTION_close = (IBinder.FIRST_CALL_TRANSACTION + 34);
        static final int TRANSACTION_isUsable = (IBinder.FIRST_CALL_TRANSACTION + 35);
        static final int TRANSACTION_getIndex = (IBinder.FIRST_CALL_TRANSACTION + 36);
        static final int TRANSACTION_getCurrentImage = (IBinder.FIRST_CALL_TRANSACTION + 37);
        static final int TRANSACTION_getSnapshot = (IBinder.FIRST_CALL_TRANSACTION + 38);
        static final int TRANSACTION_flush = (IBinder.FIRST_CALL_TRANSACTION + 39);
        static final int TRANSACTION_isConnected = (IBinder.FIRST_CALL_TRANSACTION + 40);
        static final int TRANSACTION_getStoreInfo = (IBinder.FIRST_CALL_TRANSACTION + 41);
        static final int TRANSACTION_setEnabled = (IBinder.FIRST_CALL_TRANSACTION + 42);
        static final int TRANSACTION_connect = (IBinder.FIRST_CALL_TRANSACTION + 43);
        static final int TRANSACTION_isAuthenticated = (IBinder.FIRST_CALL_TRANSACTION + 44);
        static final int TRANSACTION_getFeatures = (IBinder.FIRST_CALL_TRANSACTION + 45);
        static final int TRANSACTION_enableFeature = (IBinder.FIRST_CALL_TRANSACTION + 46);
        static final int TRANSACTION_listDevices = (IBinder.FIRST_CALL_TRANSACTION + 47);
        static final int TRANSACTION_listModels = (IBinder.FIRST_CALL_TRANSACTION + 48);
        static final int TRANSACTION_addFeature = (IBinder.FIRST_CALL_TRANSACTION + 49);
        static final int TRANSACTION_compare = (IBinder.FIRST_CALL_TRANSACTION + 50);
        static final int TRANSACTION_search = (IBinder.FIRST_CALL_TRANSACTION + 51);
        static final int TRANSACTION_batchQuery = (IBinder.FIRST_CALL_TRANSACTION + 52);
        static final int TRANSACTION_getCode = (IBinder.FIRST_CALL_TRANSACTION + 53);
        static final int TRANSACTION_hasFile = (IBinder.FIRST_CALL_TRANSACTION + 54);
        static final int TRANSACTION_isBusy = (IBinder.FIRST_CALL_TRANSACTION + 55);
        static final int TRANSACTION_release = (IBinder.FIRST_CALL_TRANSACTION + 56);

        public MiddlewareServiceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object within the same process, a Proxy that parcels each call otherwise.
         */
        public static MiddlewareServiceInterface asInterface(IBinder obj) {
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
            if (code < TRANSACTION_initialize || code > TRANSACTION_release) {
                return super.onTransact(code, data, reply, flags);
            }
            // Arguments are read in the order Proxy writes them; a result follows writeNoException.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_initialize: {
                    this.initialize(data.readString(), data.readString(), data.readString(), data.readString(), ActivationCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_setOption: {
                    this.setOption(data.readString(), data.readString());
                    break;
                }
                case TRANSACTION_setCallback: {
                    this.setCallback(Callback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_getVersion: {
                    String _result = this.getVersion();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setMode: {
                    this.setMode(data.readInt());
                    break;
                }
                case TRANSACTION_getStatus: {
                    int _result = this.getStatus();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getPreviewSize: {
                    Size _result = this.getPreviewSize();
                    reply.writeNoException();
                    reply.writeTypedObject(_result, 0);
                    return true;
                }
                case TRANSACTION_isFeatureSupported: {
                    boolean _result = this.isFeatureSupported(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isDeviceSupported: {
                    boolean _result = this.isDeviceSupported(data.readTypedObject(UsbDevice.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getCameraCount: {
                    int _result = this.getCameraCount();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCount: {
                    int _result = this.getCount();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_recognizeBitmap: {
                    String[] _result = this.recognizeBitmap(data.readTypedObject(Bitmap.CREATOR), data.readTypedObject(RecognizeConfig.CREATOR));
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_reset: {
                    this.reset();
                    break;
                }
                case TRANSACTION_getLastResults: {
                    String[] _result = this.getLastResults();
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_recognize: {
                    String[] _result = this.recognize(data.readTypedObject(RecognizeConfig.CREATOR));
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_getSupportedTypes: {
                    String[] _result = this.getSupportedTypes();
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_setReadyState: {
                    this.setReadyState(data.readTypedObject(IsReadyStateArg.CREATOR));
                    break;
                }
                case TRANSACTION_hasModel: {
                    boolean _result = this.hasModel(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unloadModel: {
                    this.unloadModel(data.readString());
                    break;
                }
                case TRANSACTION_saveImage: {
                    boolean _result = this.saveImage(data.readString(), data.readTypedObject(Bitmap.CREATOR), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setProducts: {
                    this.setProducts(data.createTypedArrayList(Product.CREATOR));
                    break;
                }
                case TRANSACTION_containsPair: {
                    boolean _result = this.containsPair(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_removeItem: {
                    this.removeItem(data.readString());
                    break;
                }
                case TRANSACTION_renameEntry: {
                    boolean _result = this.renameEntry(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setRegion: {
                    boolean _result = this.setRegion(data.readTypedObject(XYWHArea.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getRegion: {
                    XYWHArea _result = this.getRegion();
                    reply.writeNoException();
                    reply.writeTypedObject(_result, 0);
                    return true;
                }
                case TRANSACTION_getInfo: {
                    MiddlewareInfo _result = this.getInfo();
                    reply.writeNoException();
                    reply.writeTypedObject(_result, 0);
                    return true;
                }
                case TRANSACTION_isActive: {
                    boolean _result = this.isActive(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_start: {
                    this.start();
                    break;
                }
                case TRANSACTION_getName: {
                    String _result = this.getName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getImageData: {
                    byte[] _result = this.getImageData();
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_setSurface: {
                    boolean _result = this.setSurface(data.readTypedObject(Surface.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_stop: {
                    this.stop();
                    break;
                }
                case TRANSACTION_isReady: {
                    boolean _result = this.isReady();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_close: {
                    this.close();
                    break;
                }
                case TRANSACTION_isUsable: {
                    boolean _result = this.isUsable(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getIndex: {
                    int _result = this.getIndex(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getCurrentImage: {
                    Bitmap _result = this.getCurrentImage();
                    reply.writeNoException();
                    reply.writeTypedObject(_result, 0);
                    return true;
                }
                case TRANSACTION_getSnapshot: {
                    Bitmap _result = this.getSnapshot();
                    reply.writeNoException();
                    reply.writeTypedObject(_result, 0);
                    return true;
                }
                case TRANSACTION_flush: {
                    this.flush();
                    break;
                }
                case TRANSACTION_isConnected: {
                    boolean _result = this.isConnected();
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
                case TRANSACTION_setEnabled: {
                    this.setEnabled(data.readInt() != 0);
                    break;
                }
                case TRANSACTION_connect: {
                    this.connect();
                    break;
                }
                case TRANSACTION_isAuthenticated: {
                    boolean _result = this.isAuthenticated();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getFeatures: {
                    List<FeatureInfo> _result = this.getFeatures(data.readString());
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_enableFeature: {
                    this.enableFeature(data.readString());
                    break;
                }
                case TRANSACTION_listDevices: {
                    List<String> _result = this.listDevices();
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_listModels: {
                    String[] _result = this.listModels();
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_addFeature: {
                    this.addFeature(data.readTypedObject(FeatureInfo.CREATOR));
                    break;
                }
                case TRANSACTION_compare: {
                    int _result = this.compare(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_search: {
                    String[] _result = this.search(data.readString(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_batchQuery: {
                    Map<String, String> _result = this.batchQuery(data.createStringArrayList(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
                case TRANSACTION_getCode: {
                    int _result = this.getCode(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_hasFile: {
                    boolean _result = this.hasFile(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isBusy: {
                    boolean _result = this.isBusy();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_release: {
                    this.release();
                    break;
                }
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements MiddlewareServiceInterface {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private interface Args {
                void write(Parcel data);
            }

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
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    return result == null ? null : result.read(_reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void initialize(String s, String s1, String s2, String s3, ActivationCallback callback) throws RemoteException {
                call(TRANSACTION_initialize, d -> {
                    d.writeString(s);
                    d.writeString(s1);
                    d.writeString(s2);
                    d.writeString(s3);
                    d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                }, null);
            }

            @Override
            public void setOption(String s, String s1) throws RemoteException {
                call(TRANSACTION_setOption, d -> {
                    d.writeString(s);
                    d.writeString(s1);
                }, null);
            }

            @Override
            public void setCallback(Callback callback) throws RemoteException {
                call(TRANSACTION_setCallback, d -> d.writeStrongBinder(callback != null ? callback.asBinder() : null), null);
            }

            @Override
            public String getVersion() throws RemoteException {
                return call(TRANSACTION_getVersion, d -> {}, r -> r.readString());
            }

            @Override
            public void setMode(int mode) throws RemoteException {
                call(TRANSACTION_setMode, d -> d.writeInt(mode), null);
            }

            @Override
            public int getStatus() throws RemoteException {
                return call(TRANSACTION_getStatus, d -> {}, r -> r.readInt());
            }

            @Override
            public Size getPreviewSize() throws RemoteException {
                return call(TRANSACTION_getPreviewSize, d -> {}, r -> r.readTypedObject(Size.CREATOR));
            }

            @Override
            public boolean isFeatureSupported(int type) throws RemoteException {
                return call(TRANSACTION_isFeatureSupported, d -> d.writeInt(type), r -> r.readInt() != 0);
            }

            @Override
            public boolean isDeviceSupported(UsbDevice device) throws RemoteException {
                return call(TRANSACTION_isDeviceSupported, d -> d.writeTypedObject(device, 0), r -> r.readInt() != 0);
            }

            @Override
            public int getCameraCount() throws RemoteException {
                return call(TRANSACTION_getCameraCount, d -> {}, r -> r.readInt());
            }

            @Override
            public int getCount() throws RemoteException {
                return call(TRANSACTION_getCount, d -> {}, r -> r.readInt());
            }

            @Override
            public String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config2) throws RemoteException {
                return call(TRANSACTION_recognizeBitmap, d -> {
                    d.writeTypedObject(bitmap, 0);
                    d.writeTypedObject(config2, 0);
                }, r -> r.createStringArray());
            }

            @Override
            public void reset() throws RemoteException {
                call(TRANSACTION_reset, d -> {}, null);
            }

            @Override
            public String[] getLastResults() throws RemoteException {
                return call(TRANSACTION_getLastResults, d -> {}, r -> r.createStringArray());
            }

            @Override
            public String[] recognize(RecognizeConfig config1) throws RemoteException {
                return call(TRANSACTION_recognize, d -> d.writeTypedObject(config1, 0), r -> r.createStringArray());
            }

            @Override
            public String[] getSupportedTypes() throws RemoteException {
                return call(TRANSACTION_getSupportedTypes, d -> {}, r -> r.createStringArray());
            }

            @Override
            public void setReadyState(IsReadyStateArg state) throws RemoteException {
                call(TRANSACTION_setReadyState, d -> d.writeTypedObject(state, 0), null);
            }

            @Override
            public boolean hasModel(String s) throws RemoteException {
                return call(TRANSACTION_hasModel, d -> d.writeString(s), r -> r.readInt() != 0);
            }

            @Override
            public void unloadModel(String s) throws RemoteException {
                call(TRANSACTION_unloadModel, d -> d.writeString(s), null);
            }

            @Override
            public boolean saveImage(String s, Bitmap bitmap, boolean atv) throws RemoteException {
                return call(TRANSACTION_saveImage, d -> {
                    d.writeString(s);
                    d.writeTypedObject(bitmap, 0);
                    d.writeInt(atv ? 1 : 0);
                }, r -> r.readInt() != 0);
            }

            @Override
            public void setProducts(List<Product> products) throws RemoteException {
                call(TRANSACTION_setProducts, d -> d.writeTypedList(products), null);
            }

            @Override
            public boolean containsPair(String s, String s1) throws RemoteException {
                return call(TRANSACTION_containsPair, d -> {
                    d.writeString(s);
                    d.writeString(s1);
                }, r -> r.readInt() != 0);
            }

            @Override
            public void removeItem(String s) throws RemoteException {
                call(TRANSACTION_removeItem, d -> d.writeString(s), null);
            }

            @Override
            public boolean renameEntry(String s, String s1) throws RemoteException {
                return call(TRANSACTION_renameEntry, d -> {
                    d.writeString(s);
                    d.writeString(s1);
                }, r -> r.readInt() != 0);
            }

            @Override
            public boolean setRegion(XYWHArea area) throws RemoteException {
                return call(TRANSACTION_setRegion, d -> d.writeTypedObject(area, 0), r -> r.readInt() != 0);
            }

            @Override
            public XYWHArea getRegion() throws RemoteException {
                return call(TRANSACTION_getRegion, d -> {}, r -> r.readTypedObject(XYWHArea.CREATOR));
            }

            @Override
            public MiddlewareInfo getInfo() throws RemoteException {
                return call(TRANSACTION_getInfo, d -> {}, r -> r.readTypedObject(MiddlewareInfo.CREATOR));
            }

            @Override
            public boolean isActive(String s) throws RemoteException {
                return call(TRANSACTION_isActive, d -> d.writeString(s), r -> r.readInt() != 0);
            }

            @Override
            public void start() throws RemoteException {
                call(TRANSACTION_start, d -> {}, null);
            }

            @Override
            public String getName() throws RemoteException {
                return call(TRANSACTION_getName, d -> {}, r -> r.readString());
            }

            @Override
            public byte[] getImageData() throws RemoteException {
                return call(TRANSACTION_getImageData, d -> {}, r -> r.createByteArray());
            }

            @Override
            public boolean setSurface(Surface surface) throws RemoteException {
                return call(TRANSACTION_setSurface, d -> d.writeTypedObject(surface, 0), r -> r.readInt() != 0);
            }

            @Override
            public void stop() throws RemoteException {
                call(TRANSACTION_stop, d -> {}, null);
            }

            @Override
            public boolean isReady() throws RemoteException {
                return call(TRANSACTION_isReady, d -> {}, r -> r.readInt() != 0);
            }

            @Override
            public void close() throws RemoteException {
                call(TRANSACTION_close, d -> {}, null);
            }

            @Override
            public boolean isUsable(String s) throws RemoteException {
                return call(TRANSACTION_isUsable, d -> d.writeString(s), r -> r.readInt() != 0);
            }

            @Override
            public int getIndex(String s, boolean b) throws RemoteException {
                return call(TRANSACTION_getIndex, d -> {
                    d.writeString(s);
                    d.writeInt(b ? 1 : 0);
                }, r -> r.readInt());
            }

            @Override
            public Bitmap getCurrentImage() throws RemoteException {
                return call(TRANSACTION_getCurrentImage, d -> {}, r -> r.readTypedObject(Bitmap.CREATOR));
            }

            @Override
            public Bitmap getSnapshot() throws RemoteException {
                return call(TRANSACTION_getSnapshot, d -> {}, r -> r.readTypedObject(Bitmap.CREATOR));
            }

            @Override
            public void flush() throws RemoteException {
                call(TRANSACTION_flush, d -> {}, null);
            }

            @Override
            public boolean isConnected() throws RemoteException {
                return call(TRANSACTION_isConnected, d -> {}, r -> r.readInt() != 0);
            }

            @Override
            public StoreInfo getStoreInfo() throws RemoteException {
                return call(TRANSACTION_getStoreInfo, d -> {}, r -> r.readTypedObject(StoreInfo.CREATOR));
            }

            @Override
            public void setEnabled(boolean b) throws RemoteException {
                call(TRANSACTION_setEnabled, d -> d.writeInt(b ? 1 : 0), null);
            }

            @Override
            public void connect() throws RemoteException {
                call(TRANSACTION_connect, d -> {}, null);
            }

            @Override
            public boolean isAuthenticated() throws RemoteException {
                return call(TRANSACTION_isAuthenticated, d -> {}, r -> r.readInt() != 0);
            }

            @Override
            public List<FeatureInfo> getFeatures(String s) throws RemoteException {
                return call(TRANSACTION_getFeatures, d -> d.writeString(s), r -> r.createTypedArrayList(FeatureInfo.CREATOR));
            }

            @Override
            public void enableFeature(String s) throws RemoteException {
                call(TRANSACTION_enableFeature, d -> d.writeString(s), null);
            }

            @Override
            public List<String> listDevices() throws RemoteException {
                return call(TRANSACTION_listDevices, d -> {}, r -> r.createStringArrayList());
            }

            @Override
            public String[] listModels() throws RemoteException {
                return call(TRANSACTION_listModels, d -> {}, r -> r.createStringArray());
            }

            @Override
            public void addFeature(FeatureInfo info) throws RemoteException {
                call(TRANSACTION_addFeature, d -> d.writeTypedObject(info, 0), null);
            }

            @Override
            public int compare(String s, String s1, String s2) throws RemoteException {
                return call(TRANSACTION_compare, d -> {
                    d.writeString(s);
                    d.writeString(s1);
                    d.writeString(s2);
                }, r -> r.readInt());
            }

            @Override
            public String[] search(String s, String s1, boolean b) throws RemoteException {
                return call(TRANSACTION_search, d -> {
                    d.writeString(s);
                    d.writeString(s1);
                    d.writeInt(b ? 1 : 0);
                }, r -> r.createStringArray());
            }

            @Override
            public Map<String, String> batchQuery(List<String> paths, String sku, boolean overwrite) throws RemoteException {
                return call(TRANSACTION_batchQuery, d -> {
                    d.writeStringList(paths);
                    d.writeString(sku);
                    d.writeInt(overwrite ? 1 : 0);
                }, r -> readMap(r));
            }

            @Override
            public int getCode(boolean b) throws RemoteException {
                return call(TRANSACTION_getCode, d -> d.writeInt(b ? 1 : 0), r -> r.readInt());
            }

            @Override
            public boolean hasFile(String s) throws RemoteException {
                return call(TRANSACTION_hasFile, d -> d.writeString(s), r -> r.readInt() != 0);
            }

            @Override
            public boolean isBusy() throws RemoteException {
                return call(TRANSACTION_isBusy, d -> {}, r -> r.readInt() != 0);
            }

            @Override
            public void release() throws RemoteException {
                call(TRANSACTION_release, d -> {}, null);
            }
        }
    }
}
