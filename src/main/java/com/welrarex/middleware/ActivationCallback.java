/*
 * Delivers an activation status code from the middleware service to its client over Binder, in the
 * same process or across processes. A client subclasses Stub and implements onActive. The service
 * wraps the IBinder it receives with Stub.asInterface, which yields the Stub itself when it is
 * local and a Proxy otherwise. Proxy.onActive writes the interface token and the int status into a
 * Parcel and transacts synchronously. Stub.onTransact checks the token, reads the int back, calls
 * onActive and writes an empty exception header, which Proxy then reads.
 */
package com.welrarex.middleware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 激活结果回调: MiddlewareService answers initialize(...) through it, also across processes.
 */
public interface ActivationCallback extends IInterface {

    void onActive(int status) throws RemoteException;

    public static abstract class Stub extends Binder implements ActivationCallback {
        private static final String DESCRIPTOR = "com.welrarex.middleware.ActivationCallback";
        /**
         * The single call's code is FIRST_CALL_TRANSACTION + 0, which is 1. Proxy sends this code
         * and onTransact matches on it, so both sides must use this constant.
         */
        static final int TRANSACTION_onActive = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in this process return this
            // object, so asInterface skips parcelling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object within the same process, a Proxy that parcels each call otherwise.
         */
        public static ActivationCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ActivationCallback) {
                return (ActivationCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onActive: {
                    // Throws SecurityException unless the Parcel starts with the same token that
                    // Proxy.onActive writes first.
                    data.enforceInterface(DESCRIPTOR);
                    this.onActive(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ActivationCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onActive(int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    // Flags 0 make the call synchronous: it returns only after the remote onActive
                    // has run. The finally block recycles both Parcels afterwards.
                    mRemote.transact(Stub.TRANSACTION_onActive, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
