/*
 * Defines a Binder callback that a remote service uses to report a result: a string on success or
 * an error string otherwise. Stub turns incoming transactions into calls to these two methods,
 * reading a single string argument for each.
 */
package com.norletor.smartid;

import android.os.IInterface;

/**
 * Smart Id
 */
public interface IAsyncListener extends IInterface {
    void onSuccess(String accountId) throws android.os.RemoteException;

    void onError(String error) throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IAsyncListener {
        private static final String DESCRIPTOR = "com.norletor.smartid.IAsyncListener";
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR, so a caller in the same process gets it back
            // from queryLocalInterface instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Each call code first checks the interface token in the parcel, then reads its
            // string. INTERFACE_TRANSACTION replies with the descriptor, and any other code goes
            // to Binder's default handling.
            switch (code) {
                case TRANSACTION_onSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    onSuccess(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readString());
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The sender must number its calls the same way: onSuccess as FIRST_CALL_TRANSACTION and
         * onError as the code after it.
         */
        static final int TRANSACTION_onSuccess = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onError = (FIRST_CALL_TRANSACTION + 1);
    }

}
