/*
 * Forwards the middleware's events, such as initialisation results, load progress, recognition
 * results and camera connection changes, to a client over Binder. A client subclasses Stub. A
 * sender wraps the received IBinder with Stub.asInterface and calls the event methods. Proxy turns
 * each event into one synchronous transaction under its own code, routed through the shared call
 * helper. Stub.onTransact drops codes outside the event range, checks the interface token, reads
 * the arguments and calls the matching method, then writes an empty exception header for Proxy to
 * read.
 */
package com.welrarex.middleware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 中间件事件回调: MiddlewareService hands the middleware's events on to its client through it,
 * also across processes.
 */
public interface Callback extends IInterface {

    void onInit(int ret) throws RemoteException;

    void onClearFeature() throws RemoteException;

    void onLoadProgressChange(int progress, int state) throws RemoteException;

    void onUnbindDevice(boolean success, int code) throws RemoteException;

    void onPreLearn(int count) throws RemoteException;

    void onUpdateStoreInfoResult(boolean success) throws RemoteException;

    void onRecognition(String[] results) throws RemoteException;

    void onUpgradeModel(boolean result) throws RemoteException;

    void onCameraChange(boolean connected) throws RemoteException;

    public static abstract class Stub extends Binder implements Callback {
        private static final String DESCRIPTOR = "com.welrarex.middleware.Callback";
        /**
         * The nine codes are contiguous, from FIRST_CALL_TRANSACTION + 0 (1) to + 8 (9), and
         * onTransact's range check depends on that. A new event needs code + 9, a new upper bound
         * in that check and its own case, since default stands for onCameraChange.
         */
        static final int TRANSACTION_onInit = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onClearFeature = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onLoadProgressChange = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onUnbindDevice = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onPreLearn = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onUpdateStoreInfoResult = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onRecognition = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_onUpgradeModel = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_onCameraChange = (IBinder.FIRST_CALL_TRANSACTION + 8);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object within the same process, a Proxy that parcels each call otherwise.
         */
        public static Callback asInterface(IBinder obj) {
            // A null binder gives a null Callback, so a sender holding null has nothing to call.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof Callback) {
                return (Callback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the event range, for example 10, go to Binder.onTransact before any
            // token check. It handles the framework's standard codes and returns false for the
            // rest.
            if (code < TRANSACTION_onInit || code > TRANSACTION_onCameraChange) {
                return super.onTransact(code, data, reply, flags);
            }
            // Arguments are read in the order Proxy writes them.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onInit:
                    this.onInit(data.readInt());
                    break;
                case TRANSACTION_onClearFeature:
                    this.onClearFeature();
                    break;
                case TRANSACTION_onLoadProgressChange:
                    this.onLoadProgressChange(data.readInt(), data.readInt());
                    break;
                case TRANSACTION_onUnbindDevice:
                    // Booleans travel as ints: Proxy writes 1 or 0, and any non-zero value reads
                    // back as true. The boolean comes first here, then the int code.
                    this.onUnbindDevice(data.readInt() != 0, data.readInt());
                    break;
                case TRANSACTION_onPreLearn:
                    this.onPreLearn(data.readInt());
                    break;
                case TRANSACTION_onUpdateStoreInfoResult:
                    this.onUpdateStoreInfoResult(data.readInt() != 0);
                    break;
                case TRANSACTION_onRecognition:
                    // createStringArray returns null when Proxy wrote a null array, so
                    // onRecognition can receive null as well as an empty array.
                    this.onRecognition(data.createStringArray());
                    break;
                case TRANSACTION_onUpgradeModel:
                    this.onUpgradeModel(data.readInt() != 0);
                    break;
                // Only onCameraChange's code can reach default, because the range check above has
                // already excluded every value outside 1 to 9.
                default:
                    this.onCameraChange(data.readInt() != 0);
                    break;
            }
            // Written for every event, since all of them return void. Proxy's readException then
            // finds no exception and returns without reading anything more.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements Callback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Writes one call's arguments after the token. Each Proxy method supplies it as a
             * lambda, and an empty lambda sends the token alone.
             */
            private interface Args {
                void write(Parcel data);
            }

            /**
             * One synchronous call: interface token, the arguments, then the remote exception if any.
             */
            private void call(int code, Args args) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    args.write(_data);
                    mRemote.transact(code, _data, _reply, 0);
                    // If the receiving side reported an exception in the reply, it is rethrown
                    // here in the sender.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onInit(int ret) throws RemoteException {
                // Blocks until the receiver's onInit has returned, because call transacts with
                // flags 0.
                call(TRANSACTION_onInit, d -> d.writeInt(ret));
            }

            @Override
            public void onClearFeature() throws RemoteException {
                // No arguments, so the Parcel holds only the interface token.
                call(TRANSACTION_onClearFeature, d -> {});
            }

            @Override
            public void onLoadProgressChange(int progress, int state) throws RemoteException {
                call(TRANSACTION_onLoadProgressChange, d -> {
                    d.writeInt(progress);
                    d.writeInt(state);
                });
            }

            @Override
            public void onUnbindDevice(boolean success, int code) throws RemoteException {
                call(TRANSACTION_onUnbindDevice, d -> {
                    // Written as 1 or 0 before code, which is the order in which Stub reads them
                    // back.
                    d.writeInt(success ? 1 : 0);
                    d.writeInt(code);
                });
            }

            @Override
            public void onPreLearn(int count) throws RemoteException {
                call(TRANSACTION_onPreLearn, d -> d.writeInt(count));
            }

            @Override
            public void onUpdateStoreInfoResult(boolean success) throws RemoteException {
                call(TRANSACTION_onUpdateStoreInfoResult, d -> d.writeInt(success ? 1 : 0));
            }

            @Override
            public void onRecognition(String[] results) throws RemoteException {
                // A null array is written with a negative length and arrives at the receiver as
                // null.
                call(TRANSACTION_onRecognition, d -> d.writeStringArray(results));
            }

            @Override
            public void onUpgradeModel(boolean result) throws RemoteException {
                call(TRANSACTION_onUpgradeModel, d -> d.writeInt(result ? 1 : 0));
            }

            @Override
            public void onCameraChange(boolean connected) throws RemoteException {
                call(TRANSACTION_onCameraChange, d -> d.writeInt(connected ? 1 : 0));
            }
        }
    }
}
