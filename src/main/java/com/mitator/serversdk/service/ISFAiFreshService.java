/*
 * Defines the binder calls between SFAiFreshServerManager and the service app, and their wire
 * format. Proxy, on the manager's side, writes the interface token and each call's arguments into
 * a parcel, transacts with the call's code and reads the reply. Stub, on the service app's side,
 * reads the same arguments in the same order, calls its implementation and writes the reply. A
 * reply holds the no-exception marker, then the SFErrorCode as a null marker plus its parcel data,
 * then, for recognize, the list of matches.
 */
package com.mitator.serversdk.service;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.mitator.recognition.SFErrorCode;
import com.mitator.serversdk.bean.SFAiFreshParam;
import com.mitator.serversdk.bean.SFMatchResult;
import com.mitator.serversdk.bean.SFProductInfo;
import com.mitator.serversdk.bean.SFServerAppConfigInner;

import java.util.ArrayList;
import java.util.List;

/**
 * What the service app serves to SFAiFreshServerManager. Every call answers an SFErrorCode;
 * recognize also fills the given list with the matches. The descriptor and the transaction codes
 * must be identical on both sides of the binder connection.
 */
public interface ISFAiFreshService extends IInterface {

    SFErrorCode setAppAuth(String appAuth) throws RemoteException;

    SFErrorCode init(SFAiFreshParam param, ISFAiFreshInitListener listener) throws RemoteException;

    SFErrorCode configServerApp(SFServerAppConfigInner config) throws RemoteException;

    SFErrorCode checkLicense() throws RemoteException;

    SFErrorCode recognize(Bitmap image, int topN, List<SFMatchResult> results) throws RemoteException;

    SFErrorCode feedback(SFProductInfo productInfo) throws RemoteException;

    SFErrorCode disconnectService() throws RemoteException;

    public static abstract class Stub extends Binder implements ISFAiFreshService {

        private static final String DESCRIPTOR = "com.mitator.serversdk.service.ISFAiFreshService";
        /**
         * Codes run from 1 to 7 without gaps; onTransact's range check and its default case both
         * depend on that.
         */
        static final int TRANSACTION_setAppAuth = 1;
        static final int TRANSACTION_init = 2;
        static final int TRANSACTION_configServerApp = 3;
        static final int TRANSACTION_checkLicense = 4;
        static final int TRANSACTION_recognize = 5;
        static final int TRANSACTION_feedback = 6;
        static final int TRANSACTION_disconnectService = 7;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local Stub itself when the binder lives in this process, otherwise a Proxy
         * that parcels every call.
         */
        public static ISFAiFreshService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof ISFAiFreshService) {
                return (ISFAiFreshService) iInterface;
            }
            return new Stub.Proxy(binder);
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any code outside the range goes to Binder's default handling instead of being read
            // as a call.
            if (code < TRANSACTION_setAppAuth || code > TRANSACTION_disconnectService) {
                return super.onTransact(code, data, reply, flags);
            }
            // A parcel without this interface's token is rejected here, before anything is read.
            data.enforceInterface(DESCRIPTOR);
            List<SFMatchResult> results = null;
            SFErrorCode _result;
            // Arguments are read in the order Proxy writes them.
            switch (code) {
                case TRANSACTION_setAppAuth:
                    _result = this.setAppAuth(data.readString());
                    break;
                case TRANSACTION_init:
                    _result = this.init(read(data, SFAiFreshParam.CREATOR),
                            ISFAiFreshInitListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_configServerApp:
                    _result = this.configServerApp(read(data, SFServerAppConfigInner.CREATOR));
                    break;
                case TRANSACTION_checkLicense:
                    _result = this.checkLicense();
                    break;
                case TRANSACTION_recognize:
                    // The list starts empty and is filled by the implementation; it is written
                    // into the reply after the error code.
                    results = new ArrayList<>();
                    // The image comes first, read with its null marker, then topN; Proxy.recognize
                    // writes them in that order.
                    Bitmap image = read(data, Bitmap.CREATOR);
                    _result = this.recognize(image, data.readInt(), results);
                    break;
                case TRANSACTION_feedback:
                    _result = this.feedback(read(data, SFProductInfo.CREATOR));
                    break;
                default:
                    // Only TRANSACTION_disconnectService reaches here, because the range check
                    // above has removed every other code.
                    _result = this.disconnectService();
                    break;
            }
            reply.writeNoException();
            // Example reply for recognize with two matches: the no-exception marker, then 1
            // followed by the SFErrorCode's parcel data, then the typed list of both matches. A
            // null result writes 0 in place of the marker and data.
            write(reply, _result);
            if (results != null) {
                reply.writeTypedList(results);
            }
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** A parcelable travels as 0 for null, or 1 and its fields. */
        static void write(Parcel parcel, Parcelable value) {
            // Example: a null SFAiFreshParam is sent as the single int 0, and read turns that back
            // into null without calling the creator.
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        static <T> T read(Parcel parcel, Parcelable.Creator<T> creator) {
            // Any non-zero marker means a value follows; this must mirror write exactly, or every
            // later field shifts.
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        private static class Proxy implements ISFAiFreshService {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            private Parcel data() {
                Parcel _data = Parcel.obtain();
                // Every outgoing parcel starts with the token that the Stub's enforceInterface
                // checks.
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            /**
             * Sends the call and reads its SFErrorCode; for recognize the matches follow and are
             * read into results. Both parcels go back to the pool on every path.
             */
            private SFErrorCode call(int code, Parcel _data, List<SFMatchResult> results) throws RemoteException {
                final Parcel _reply = Parcel.obtain();
                try {
                    // Flags 0 make this a synchronous call that blocks until the service app has
                    // replied.
                    this.remote.transact(code, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote into the reply.
                    _reply.readException();
                    SFErrorCode _result = read(_reply, SFErrorCode.CREATOR);
                    if (results != null) {
                        // The matches follow the error code in the reply, so they are read only
                        // after it, and only when recognize passed a list.
                        _reply.readTypedList(results, SFMatchResult.CREATOR);
                    }
                    return _result;
                } finally {
                    // Both parcels are recycled even when transact or readException throws, so a
                    // caller must not touch _data after call.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public SFErrorCode setAppAuth(String appAuth) throws RemoteException {
                Parcel _data = data();
                _data.writeString(appAuth);
                return call(TRANSACTION_setAppAuth, _data, null);
            }

            @Override
            public SFErrorCode init(SFAiFreshParam param, ISFAiFreshInitListener listener) throws RemoteException {
                Parcel _data = data();
                write(_data, param);
                // The listener travels as a binder, not a copy, so the service app can call back
                // into this process later; null sends a null binder.
                _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                return call(TRANSACTION_init, _data, null);
            }

            @Override
            public SFErrorCode configServerApp(SFServerAppConfigInner config) throws RemoteException {
                Parcel _data = data();
                write(_data, config);
                return call(TRANSACTION_configServerApp, _data, null);
            }

            @Override
            public SFErrorCode checkLicense() throws RemoteException {
                return call(TRANSACTION_checkLicense, data(), null);
            }

            @Override
            public SFErrorCode recognize(Bitmap image, int topN, List<SFMatchResult> results) throws RemoteException {
                Parcel _data = data();
                // A null image is sent as marker 0, which the Stub reads back as null.
                write(_data, image);
                _data.writeInt(topN);
                return call(TRANSACTION_recognize, _data, results);
            }

            @Override
            public SFErrorCode feedback(SFProductInfo productInfo) throws RemoteException {
                Parcel _data = data();
                write(_data, productInfo);
                return call(TRANSACTION_feedback, _data, null);
            }

            @Override
            public SFErrorCode disconnectService() throws RemoteException {
                return call(TRANSACTION_disconnectService, data(), null);
            }
        }
    }
}
