/*
 * Defines a two-callback progress listener that can be called across processes through Binder. On
 * the receiving side, a subclass of Stub implements onProcess and onFinish, and onTransact unpacks
 * each incoming call into them. On the calling side, asInterface returns either that same-process
 * object or a Proxy, which packs the arguments into a Parcel and sends them. Both sides must agree
 * on the descriptor, the transaction codes and the argument order.
 */
package com.mitator.serversdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProductFeatureProcessListener extends IInterface {

    void onProcess(int currentNumber, int totalNumber) throws RemoteException;

    void onFinish(int code, String idList) throws RemoteException;

    public static abstract class Stub extends Binder implements IProductFeatureProcessListener {

        /**
         * The Proxy writes this as the interface token, and enforceInterface checks it before each
         * call is dispatched.
         */
        private static final String DESCRIPTOR = "com.mitator.serversdk.service.IProductFeatureProcessListener";
        /**
         * Transaction codes select the method in onTransact and must match the values the Proxy
         * sends.
         */
        static final int TRANSACTION_onProcess = 1;
        static final int TRANSACTION_onFinish = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from this process gives the local object, so calls
         * skip marshalling; any other binder is wrapped in a Proxy.
         */
        public static IProductFeatureProcessListener asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IProductFeatureProcessListener) {
                return (IProductFeatureProcessListener) iInterface;
            }
            return new Stub.Proxy(binder);
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onProcess:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first int read is
                    // currentNumber and the second is totalNumber, matching the Proxy's write
                    // order.
                    this.onProcess(data.readInt(), data.readInt());
                    // Tells the Proxy that no exception occurred, so its readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFinish:
                    data.enforceInterface(DESCRIPTOR);
                    this.onFinish(data.readInt(), data.readString());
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

        private static class Proxy implements IProductFeatureProcessListener {

            /**
             * Static, so every Proxy shares it; proxies fall back to it when transact returns
             * false.
             */
            public static IProductFeatureProcessListener sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onProcess(final int currentNumber, final int totalNumber) throws RemoteException {
                // Both parcels come from Android's pool and are returned in the finally block,
                // even when transact throws.
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(currentNumber);
                    _data.writeInt(totalNumber);
                    // A false result means the remote did not handle the code. A default
                    // implementation, if one is set, then takes the call locally; otherwise the
                    // reply is read as usual.
                    if (!this.remote.transact(Stub.TRANSACTION_onProcess, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onProcess(currentNumber, totalNumber);
                        return;
                    }
                    // Rethrows any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFinish(final int code, final String idList) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(code);
                    _data.writeString(idList);
                    if (!this.remote.transact(Stub.TRANSACTION_onFinish, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFinish(code, idList);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static boolean setDefaultImpl(final IProductFeatureProcessListener impl) {
            // Once a default is set, any later call throws. Before that, a null argument returns
            // false and sets nothing.
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IProductFeatureProcessListener getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}
