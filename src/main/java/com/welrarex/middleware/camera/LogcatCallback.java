package com.welrarex.middleware.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 这里相机回调一些信息
 */
public interface LogcatCallback extends IInterface {
    /**
     * Must match the Stub and Proxy transaction code and descriptor on both ends of the binder.
     */
    void log(String text) throws RemoteException;

    public static abstract class Stub extends Binder implements LogcatCallback {

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object within the
            // same process.
            this.attachInterface(this, "com.welrarex.middleware.camera.LogcatCallback");
        }

        /**
         * Cast an IBinder object into an com.welrarex.middleware.camera.LogcatCallback interface,
         * generating a proxy if needed.
         */
        public static com.welrarex.middleware.camera.LogcatCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the local object is returned and called directly, without
            // parceling.
            android.os.IInterface iin = obj.queryLocalInterface("com.welrarex.middleware.camera.LogcatCallback");
            if (((iin != null) && (iin instanceof com.welrarex.middleware.camera.LogcatCallback))) {
                return ((com.welrarex.middleware.camera.LogcatCallback) iin);
            }
            // A remote binder gets a Proxy that parcels each call.
            return new com.welrarex.middleware.camera.LogcatCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.welrarex.middleware.camera.LogcatCallback");
                    return true;
                }
                case TRANSACTION_log: {
                    // The reply follows the order Proxy writes in: interface token, then the
                    // string.
                    data.enforceInterface("com.welrarex.middleware.camera.LogcatCallback");
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.log(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.welrarex.middleware.camera.LogcatCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void log(java.lang.String text) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.welrarex.middleware.camera.LogcatCallback");
                    _data.writeString(text);
                    // Flags 0 make this a synchronous call that waits for the reply. readException
                    // rethrows an exception raised on the remote side.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_log, _data, _reply, 0);
                    // getDefaultImpl always returns null here, so a failed transact falls through
                    // to readException.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().log(text);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Both sides must agree on this code or onTransact falls to the default case.
         */
        static final int TRANSACTION_log = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public static LogcatCallback getDefaultImpl() {
            return null;
        }

    }
}
