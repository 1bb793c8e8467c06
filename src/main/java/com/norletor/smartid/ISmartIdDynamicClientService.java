/*
 * Client side of a Binder service that returns an access token or an account id through an
 * IAsyncListener callback, not as a return value. asInterface returns the local object when the
 * binder lives in this process and a Proxy otherwise. Each Proxy call writes the interface token
 * and the listener's binder, sends the call code, and rethrows any exception the service wrote
 * into the reply. If the service does not handle the code and a default implementation has been
 * set, the call goes to that implementation instead.
 */
package com.norletor.smartid;

import android.os.IInterface;

/**
 * Smart Id
 */
public interface ISmartIdDynamicClientService extends IInterface {
    void getAccessToken(IAsyncListener listener) throws android.os.RemoteException;

    void getAccountId(IAsyncListener listener) throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements ISmartIdDynamicClientService {
        private static final String DESCRIPTOR = "com.norletor.smartid.ISmartIdDynamicClientService";
        /**
         * These codes, FIRST_CALL_TRANSACTION plus 1 and plus 3, must match the numbering the
         * service side uses for the same methods.
         */
        static final int TRANSACTION_getAccessToken = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getAccountId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * Cast an IBinder object into an ISmartIdDynamicClientService interface,
         * generating a proxy if needed.
         */
        public static ISmartIdDynamicClientService asInterface(android.os.IBinder obj) {
            // A null binder gives a null interface and not a proxy.
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface finds an object registered under this descriptor in the same
            // process; the instanceof check makes sure it can be cast.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISmartIdDynamicClientService))) {
                return ((ISmartIdDynamicClientService) iin);
            }
            // A binder from another process is wrapped, so each method call becomes a transaction.
            return new ISmartIdDynamicClientService.Stub.Proxy(obj);
        }

        /**
         * Gets the default implementation.
         */
        public static ISmartIdDynamicClientService getDefaultImpl() {
            // Returns the public static sDefaultImpl, which stays null until some code assigns it.
            return ISmartIdDynamicClientService.Stub.Proxy.sDefaultImpl;
        }

        private static class Proxy implements ISmartIdDynamicClientService {
            public static ISmartIdDynamicClientService sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void getAccessToken(IAsyncListener listener) throws android.os.RemoteException {
                // Both parcels come from the Parcel pool and go back to it in the finally block,
                // even on an early return or an exception.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder.
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    // Flags 0 make the call synchronous. A false status means the code was not
                    // handled, and the call then goes to the default implementation if one exists,
                    // skipping readException.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getAccessToken, _data, _reply, 0);
                    if (!_status && ISmartIdDynamicClientService.Stub.getDefaultImpl() != null) {
                        ISmartIdDynamicClientService.Stub.getDefaultImpl().getAccessToken(listener);
                        return;
                    }
                    // Rethrows an exception that the service recorded in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getAccountId(IAsyncListener listener) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    // Works the same way as getAccessToken, using the account id call code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getAccountId, _data, _reply, 0);
                    if (!_status && ISmartIdDynamicClientService.Stub.getDefaultImpl() != null) {
                        ISmartIdDynamicClientService.Stub.getDefaultImpl().getAccountId(listener);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
