/*
 * Defines a Binder interface with one call, log(String), which camera backends use to report
 * messages, possibly to another process. Stub is the receiving side: it registers itself under
 * DESCRIPTOR and turns incoming transactions into log calls. asInterface returns that Stub
 * directly when it lives in this process; otherwise it returns a Proxy that writes the string into
 * a Parcel and sends it. Both sides must agree on DESCRIPTOR and TRANSACTION_log for calls to
 * match.
 */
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
    void log(String text) throws RemoteException;

    public static abstract class Stub extends Binder implements LogcatCallback {
        private static final String DESCRIPTOR = "com.welrarex.middleware.camera.LogcatCallback";

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object, so
            // same-process callers skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a LogcatCallback interface,
         * generating a proxy if needed.
         */
        public static LogcatCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof LogcatCallback) {
                return (LogcatCallback) iin;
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
                case TRANSACTION_log: {
                    // Checks the interface token the Proxy wrote, then reads the string in the
                    // order it was written.
                    data.enforceInterface(DESCRIPTOR);
                    this.log(data.readString());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements LogcatCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void log(String text) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(text);
                    // Flags 0 makes a blocking call that waits for the reply, and readException
                    // rethrows any exception the remote log raised.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_log, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().log(text);
                        return;
                    }
                    _reply.readException();
                } finally {
                    // Both parcels are recycled in finally, even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * This is the first user transaction code; Proxy sends it and onTransact dispatches on it.
         */
        static final int TRANSACTION_log = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public static LogcatCallback getDefaultImpl() {
            return null;
        }

    }
}
