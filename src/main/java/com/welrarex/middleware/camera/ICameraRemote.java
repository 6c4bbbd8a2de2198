/*
 * Binder interface through which one camera is started, fed a surface, read and stopped in another
 * process. On the calling side, Proxy writes the interface token and the arguments into a Parcel,
 * transacts, reads the exception header and then the result. On the service side,
 * CameraRemoteStub.onTransact checks the token, reads the arguments in the same order and
 * dispatches by transaction code. Surfaces and listener binders travel with explicit null
 * handling. Each argument's order and each transaction code must match exactly on both sides, or
 * values are read into the wrong parameters.
 */
package com.welrarex.middleware.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

/**
 * The binder interface of CameraService: one camera opened, fed and read across processes.
 */
public interface ICameraRemote extends IInterface {
    /**
     * selectType is the SelectionRule code and cameraApi the camera API (1 Camera1, 2 Camera2).
     */
    void startCamera(Surface surface, int vendorId, int productId, int selectType, int brightness, int cameraApi,
            int lensFacing, String name) throws RemoteException;

    /**
     * orientationChanged travels as 1 or 0; RemoteCamera passes its backnormal flag here.
     */
    boolean updateSurface(Surface surface, boolean orientationChanged) throws RemoteException;

    /**
     * Sent as a binder, so the service can call the listener back across processes.
     */
    void setRemoteListener(RemoteCameraListener listener) throws RemoteException;

    void setLogger(LogcatCallback callback) throws RemoteException;

    void stopCamera() throws RemoteException;

    /**
     * May be null; createByteArray on the reply gives null where the service wrote a null array.
     */
    byte[] getFrameData() throws RemoteException;

    boolean isRunning() throws RemoteException;

    void setBrightness(int brightness) throws RemoteException;

    int getBrightness() throws RemoteException;

    int getPreviewWidth() throws RemoteException;

    int getPreviewHeight() throws RemoteException;

    public static abstract class CameraRemoteStub extends Binder implements ICameraRemote {
        /**
         * Written first into every request and checked by enforceInterface, so both processes must
         * use the same string.
         */
        private static final String DESCRIPTOR = "com.welrarex.middleware.camera.ICameraRemote";
        /**
         * The eleven codes run contiguously from FIRST_CALL_TRANSACTION+0 for startCamera to +10
         * for getPreviewHeight; the range check in onTransact relies on that.
         */
        static final int TRANSACTION_startCamera = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_updateSurface = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setRemoteListener = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setLogger = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_stopCamera = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getFrameData = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_isRunning = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_setBrightness = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getBrightness = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getPreviewWidth = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_getPreviewHeight = (IBinder.FIRST_CALL_TRANSACTION + 10);

        public CameraRemoteStub() {
            // Registering this object as the local interface lets queryLocalInterface return it
            // within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object in the same process, else a Proxy that parcels each call.
         */
        public static ICameraRemote asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the object itself is returned and calls skip parcelling
            // altogether.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICameraRemote) {
                return (ICameraRemote) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Writes a presence flag, 1 followed by the surface or 0 for null; readSurface reads the
         * same layout.
         */
        private static void writeSurface(Parcel parcel, Surface surface) {
            if (surface != null) {
                parcel.writeInt(1);
                surface.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        private static Surface readSurface(Parcel parcel) {
            return parcel.readInt() != 0 ? Surface.CREATOR.createFromParcel(parcel) : null;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the eleven known ones go to Binder's own handling.
            if (code < TRANSACTION_startCamera || code > TRANSACTION_getPreviewHeight) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws a SecurityException when the caller's interface token differs from
            // DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_startCamera: {
                    Surface surface = readSurface(data);
                    int vendorId = data.readInt();
                    int productId = data.readInt();
                    int selectType = data.readInt();
                    int brightness = data.readInt();
                    int cameraApi = data.readInt();
                    int lensFacing = data.readInt();
                    // The arguments are read in exactly the order Proxy.startCamera writes them,
                    // with name last.
                    this.startCamera(surface, vendorId, productId, selectType, brightness, cameraApi, lensFacing, data.readString());
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_updateSurface: {
                    Surface surface = readSurface(data);
                    // Any nonzero int reads as true.
                    boolean result = this.updateSurface(surface, data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_setRemoteListener:
                    // A null binder gives a null listener.
                    this.setRemoteListener(RemoteCameraListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_setLogger:
                    this.setLogger(LogcatCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_stopCamera:
                    this.stopCamera();
                    reply.writeNoException();
                    break;
                case TRANSACTION_getFrameData: {
                    byte[] result = this.getFrameData();
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    break;
                }
                case TRANSACTION_isRunning: {
                    boolean result = this.isRunning();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                case TRANSACTION_setBrightness:
                    this.setBrightness(data.readInt());
                    reply.writeNoException();
                    break;
                // Only codes +8, +9 and +10 reach this branch, because the range check and the
                // cases above handle the rest. For example, +9 calls getPreviewWidth and +10 falls
                // through to getPreviewHeight.
                default: {
                    int result = code == TRANSACTION_getBrightness ? this.getBrightness()
                            : code == TRANSACTION_getPreviewWidth ? this.getPreviewWidth() : this.getPreviewHeight();
                    reply.writeNoException();
                    reply.writeInt(result);
                    break;
                }
            }
            // Returning true tells Binder that the transaction was handled.
            return true;
        }

        private static class Proxy implements ICameraRemote {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends one call and waits for its reply; an exception raised on the remote side is
             * rethrown by readException. The reply is handed back unread beyond that.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // The reply comes from the Parcel pool. On success the caller owns it and must
                // recycle it; on failure it is recycled here.
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes the call synchronous, so the thread waits until the service
                    // has replied.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled whether the call succeeds or fails, so it
                    // must not be touched after call returns.
                    data.recycle();
                }
                return reply;
            }

            private Parcel request() {
                Parcel data = Parcel.obtain();
                // Every request starts with the token that onTransact checks.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void callVoid(int code, Parcel data) throws RemoteException {
                // Void calls still wait for the reply, so an exception from the service reaches
                // the caller.
                call(code, data).recycle();
            }

            private int callInt(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    // Reads the single int the stub wrote; booleans arrive as 1 or 0.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void startCamera(Surface surface, int vendorId, int productId, int selectType, int brightness,
                    int cameraApi, int lensFacing, String name) throws RemoteException {
                // Must write in the same order as the startCamera case in onTransact reads.
                Parcel data = request();
                writeSurface(data, surface);
                data.writeInt(vendorId);
                data.writeInt(productId);
                data.writeInt(selectType);
                data.writeInt(brightness);
                data.writeInt(cameraApi);
                data.writeInt(lensFacing);
                data.writeString(name);
                callVoid(TRANSACTION_startCamera, data);
            }

            @Override
            public boolean updateSurface(Surface surface, boolean orientationChanged) throws RemoteException {
                Parcel data = request();
                writeSurface(data, surface);
                data.writeInt(orientationChanged ? 1 : 0);
                return callInt(TRANSACTION_updateSurface, data) != 0;
            }

            @Override
            public void setRemoteListener(RemoteCameraListener listener) throws RemoteException {
                Parcel data = request();
                // A null listener is sent as a null binder, which the stub turns back into null.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                callVoid(TRANSACTION_setRemoteListener, data);
            }

            @Override
            public void setLogger(LogcatCallback callback) throws RemoteException {
                Parcel data = request();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                callVoid(TRANSACTION_setLogger, data);
            }

            @Override
            public void stopCamera() throws RemoteException {
                callVoid(TRANSACTION_stopCamera, request());
            }

            @Override
            public byte[] getFrameData() throws RemoteException {
                Parcel reply = call(TRANSACTION_getFrameData, request());
                try {
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean isRunning() throws RemoteException {
                // Any nonzero reply reads as true.
                return callInt(TRANSACTION_isRunning, request()) != 0;
            }

            @Override
            public void setBrightness(int brightness) throws RemoteException {
                Parcel data = request();
                data.writeInt(brightness);
                callVoid(TRANSACTION_setBrightness, data);
            }

            @Override
            public int getBrightness() throws RemoteException {
                return callInt(TRANSACTION_getBrightness, request());
            }

            @Override
            public int getPreviewWidth() throws RemoteException {
                return callInt(TRANSACTION_getPreviewWidth, request());
            }

            @Override
            public int getPreviewHeight() throws RemoteException {
                return callInt(TRANSACTION_getPreviewHeight, request());
            }
        }
    }
}
