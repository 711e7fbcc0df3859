/*
 * Carries fiscal status, receipt and error notifications across a Binder boundary. A receiver
 * subclasses Stub and implements the three methods. A sender gets a FiscalCallback from
 * Stub.asInterface, which returns the Stub itself when both sides share a process and otherwise
 * wraps the IBinder in a Proxy. Proxy writes the interface token and the arguments into a Parcel
 * and calls transact with a fixed code. Stub.onTransact checks the token, reads the arguments in
 * the same order and calls the matching method, and any exception the receiver records is rethrown
 * at the sender.
 */
package su.zenlebex.client494_Bizon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback для фискализации
 */
public interface FiscalCallback extends IInterface {

    /**
     * Receives a single int, which Proxy writes as the only value after the token.
     */
    void onFiscalStatus(int fiscalStatus) throws RemoteException;

    void onFiscalReceipt(int orderId, String urlPdf, String urlPng) throws RemoteException;

    /**
     * Has the same argument layout as onFiscalReceipt (int, String, String), so only the
     * transaction code decides which of the two methods runs on the receiver.
     */
    void onFiscalError(int orderId, String error, String urlPng) throws RemoteException;

    abstract class Stub extends Binder implements FiscalCallback {
        /**
         * Every request starts with this token, and enforceInterface checks it. Sender and
         * receiver must use the identical string, or each call is rejected with a
         * SecurityException.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client494_Bizon.service.ISkatFiscalCallback";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can return it directly to callers in the same process, with no parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, this process's Stub when queryLocalInterface finds one,
         * and otherwise a new Proxy around the binder.
         */
        public static FiscalCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof FiscalCallback) {
                return (FiscalCallback) iInterface;
            }
            return new Proxy(iBinder);
        }

        public static FiscalCallback getDefaultImpl() {
            return FiscalCallback.Stub.Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Chooses the method by transaction code. Codes not listed here go to Binder.onTransact.
         */
        public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (transactionCode) {
                // Answers interface queries with the descriptor so that a peer can learn which
                // interface this binder serves.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onFiscalStatus:
                    data.enforceInterface(DESCRIPTOR);
                    onFiscalStatus(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFiscalError:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the strings in the order Proxy wrote them: error text first, then the
                    // PNG link. Swapping the writes would swap the values without any error.
                    onFiscalError(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFiscalReceipt:
                    data.enforceInterface(DESCRIPTOR);
                    onFiscalReceipt(data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(transactionCode, data, reply, flags);
            }
        }

        /**
         * The codes are fixed offsets from FIRST_CALL_TRANSACTION and do not follow the
         * declaration order: error is +1 and receipt is +2. Both processes must be built with the
         * same values.
         */
        static final int TRANSACTION_onFiscalStatus = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onFiscalError = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onFiscalReceipt = IBinder.FIRST_CALL_TRANSACTION + 2;

        private static class Proxy implements FiscalCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Static fallback shared by every Proxy. It is consulted only when transact returns
             * false and this field is non-null.
             */
            public static FiscalCallback sDefaultImpl;

            @Override
            public void onFiscalStatus(int fiscalStatus) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(fiscalStatus);
                    // Flag 0 makes the call synchronous, so the thread blocks until the receiver's
                    // onTransact returns.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onFiscalStatus, _data, _reply, 0);
                    // A false result means the receiver did not handle this code. If a default
                    // implementation is set, the call is replayed on it locally with the original
                    // argument.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFiscalStatus(fiscalStatus);
                        return;
                    }
                    // Rethrows any exception the receiver recorded in the reply. On success the
                    // Stub wrote writeNoException, so nothing is thrown.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both Parcels to the pool, even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFiscalError(int orderId, String error, String urlPng) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(orderId);
                    _data.writeString(error);
                    _data.writeString(urlPng);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onFiscalError, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFiscalError(orderId, error, urlPng);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFiscalReceipt(int orderId, String urlPdf, String urlPng) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(orderId);
                    _data.writeString(urlPdf);
                    _data.writeString(urlPng);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onFiscalReceipt, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFiscalReceipt(orderId, urlPdf, urlPng);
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
