/*
 * Carries the init-finished callback from the service app back into this process. The manager
 * creates a Stub and sends it with init. The service app gets a Proxy for it, whose onInitFinish
 * parcels the code and message; Stub.onTransact unparcels them and calls the manager's
 * implementation.
 */
package com.mitator.serversdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Handed to the service app with init; the service app calls it back when the algorithm init
 * has finished. The descriptor and the transaction code must be identical on both sides.
 */
public interface ISFAiFreshInitListener extends IInterface {

    void onInitFinish(int errCode, String errMsg) throws RemoteException;

    public static abstract class Stub extends Binder implements ISFAiFreshInitListener {

        private static final String DESCRIPTOR = "com.mitator.serversdk.service.ISFAiFreshInitListener";
        /**
         * The only call this interface has; any other code goes to Binder's default handling.
         */
        static final int TRANSACTION_onInitFinish = 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it when the
            // binder stays in this process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISFAiFreshInitListener asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process the object itself comes back and calls skip parceling; otherwise
            // a Proxy wraps the remote binder.
            final IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof ISFAiFreshInitListener) {
                return (ISFAiFreshInitListener) iInterface;
            }
            return new Stub.Proxy(binder);
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onInitFinish:
                    // Rejects a parcel whose interface token is not DESCRIPTOR, so a binder meant
                    // for another interface is not misread.
                    data.enforceInterface(DESCRIPTOR);
                    this.onInitFinish(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ISFAiFreshInitListener {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onInitFinish(final int errCode, final String errMsg) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errCode);
                    _data.writeString(errMsg);
                    // Flags 0 make the call synchronous: it waits until the other side's
                    // onTransact has run.
                    this.remote.transact(Stub.TRANSACTION_onInitFinish, _data, _reply, 0);
                    // Rethrows an exception the other side wrote in place of writeNoException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
