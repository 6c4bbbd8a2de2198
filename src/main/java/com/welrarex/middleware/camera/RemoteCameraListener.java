/*
 * Declares a Binder interface through which one side reports camera readiness to another, possibly
 * in another process. The caller gets a RemoteCameraListener from asInterface: in the same process
 * this is the Stub itself, otherwise a Proxy. The Proxy packs the boolean as an int into a Parcel
 * after the interface token and sends transaction TRANSACTION_onCameraChange. Stub.onTransact
 * checks the token, unpacks the int and calls the receiver's onCameraChange.
 */
package com.welrarex.middleware.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * CameraService reports camera readiness to its client through this.
 */
public interface RemoteCameraListener extends IInterface {
    void onCameraChange(boolean ready) throws RemoteException;

    public static abstract class Stub extends Binder implements RemoteCameraListener {
        /**
         * Both sides must use this exact string: the Proxy writes it as the token and
         * enforceInterface rejects a parcel whose token differs.
         */
        private static final String DESCRIPTOR = "com.welrarex.middleware.camera.RemoteCameraListener";
        static final int TRANSACTION_onCameraChange = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * queryLocalInterface only finds the Stub when it lives in this process, so the call then
         * goes straight to the object with no parceling.
         */
        public static RemoteCameraListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof RemoteCameraListener) {
                return (RemoteCameraListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard query for the interface name with the descriptor, without
                // calling the listener.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onCameraChange: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int reads as true, which matches the Proxy writing 1 or 0.
                    this.onCameraChange(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements RemoteCameraListener {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onCameraChange(boolean ready) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(ready ? 1 : 0);
                    // Flags 0 make a blocking call that waits for the reply, and readException
                    // then rethrows an exception reported by the remote side.
                    mRemote.transact(TRANSACTION_onCameraChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // The finally block returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
