/*
 * Reports the progress of a promised-payment flow across a Binder boundary: a start signal,
 * failure and info messages, and a snapshot of balances and flags. Stub.asInterface returns the
 * local Stub or a Proxy. Proxy methods write the interface token and their arguments, call
 * transact synchronously, and fall back to a static default implementation when the receiver
 * reports the code as unhandled. Stub.onTransact checks the token and reads the values back in
 * write order. The seven-argument update is the only call whose layout mixes doubles with booleans
 * sent as ints.
 */
package su.zenlebex.client494_Bizon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback для обратока процесса услугой Обещанного платежа
 */
public interface PromisedPaymentsCallback extends IInterface {
    /**
     * Carries no arguments, so its parcel holds only the interface token.
     */
    void onPaymentsStarted() throws RemoteException;
    /**
     * Sends one string. onPaymentMessage has the same layout, so only the code distinguishes a
     * failure from a message.
     */
    void onPaymentFailed(String message) throws RemoteException;
    /**
     * Sent as three doubles and four booleans, with each boolean encoded as the int 1 or 0, in
     * exactly the declared parameter order.
     */
    void onPromisedPaymentsUpdated(double onlineBalance, double totalBalance, boolean hasCard, boolean hasEGroupConnected, double promisedAmountThreshold, boolean isWebPayEnabled, boolean isAcquiringEnabled) throws RemoteException;
    void onPaymentMessage(String message) throws RemoteException;

    abstract class Stub extends Binder implements PromisedPaymentsCallback {
        /**
         * Every request starts with this token, and enforceInterface rejects a mismatch, so both
         * processes must use the same string.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client494_Bizon.service.ISkatPromisedPaymentsCallback";
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Returns null for a null binder, the local Stub when the binder lives in this process,
         * and otherwise a Proxy.
         */
        public static PromisedPaymentsCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof PromisedPaymentsCallback) {
                return (PromisedPaymentsCallback) iInterface;
            }
            return new PromisedPaymentsCallback.Stub.Proxy(iBinder);
        }
        public static PromisedPaymentsCallback getDefaultImpl() {
            return PromisedPaymentsCallback.Stub.Proxy.sDefaultImpl;
        }
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches by transaction code. Unknown codes fall through to Binder.onTransact.
         */
        public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (transactionCode) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onPaymentsStarted:
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing to read after the token check, so the method is called directly.
                    onPaymentsStarted();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPaymentFailed:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the single string that Proxy's onPaymentFailed wrote.
                    onPaymentFailed(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPaymentMessage:
                    data.enforceInterface(DESCRIPTOR);
                    onPaymentMessage(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPromisedPaymentsUpdated:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads double, double, int, int, double, int, int. For example, Proxy sending
                    // (150.0, 300.0, true, false, 50.0, true, false) writes 150.0, 300.0, 1, 0,
                    // 50.0, 1, 0, and each int becomes a boolean again through != 0. Left-to-right
                    // argument evaluation keeps this order.
                    onPromisedPaymentsUpdated(data.readDouble(), data.readDouble(), data.readInt() != 0, data.readInt() != 0, data.readDouble(), data.readInt() != 0, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(transactionCode, data, reply, flags);
            }
        }

        /**
         * Codes are +0, +1, +3 and +2 for started, failed, updated and message. The constant
         * values, not their order here, form the protocol both sides must share.
         */
        static final int TRANSACTION_onPaymentsStarted = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onPaymentFailed = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onPromisedPaymentsUpdated = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onPaymentMessage = IBinder.FIRST_CALL_TRANSACTION + 2;

        private static class Proxy implements PromisedPaymentsCallback {
            private IBinder mRemote;
            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }
            public IBinder asBinder() {
                return mRemote;
            }
            /**
             * Static fallback shared by every Proxy, consulted only after transact returns false
             * and only if this field is set.
             */
            public static PromisedPaymentsCallback sDefaultImpl;

            @Override
            public void onPaymentsStarted() throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // With no arguments, the request is just the token. Flag 0 still waits for the
                    // receiver's reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onPaymentsStarted, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onPaymentsStarted();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPaymentFailed(String error) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The string written here is read on the Stub side as onPaymentFailed's
                    // message.
                    _data.writeString(error);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onPaymentFailed, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onPaymentFailed(error);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPromisedPaymentsUpdated(double onlineBalance, double totalBalance, boolean hasCard, boolean hasEGroupConnected, double promisedAmountThreshold, boolean isWebPayEnabled, boolean isAcquiringEnabled) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeDouble(onlineBalance);
                    _data.writeDouble(totalBalance);
                    // Booleans become 1 or 0 so that the Stub's readInt() != 0 restores them. This
                    // write order must match the read order in onTransact exactly.
                    _data.writeInt(hasCard ? 1 : 0);
                    _data.writeInt(hasEGroupConnected ? 1 : 0);
                    _data.writeDouble(promisedAmountThreshold);
                    _data.writeInt(isWebPayEnabled ? 1 : 0);
                    _data.writeInt(isAcquiringEnabled ? 1 : 0);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onPromisedPaymentsUpdated, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        // Replays the update locally with the original seven values when the
                        // receiver did not handle the code and a default implementation is set.
                        Stub.getDefaultImpl().onPromisedPaymentsUpdated(onlineBalance, totalBalance, hasCard, hasEGroupConnected,
                                promisedAmountThreshold, isWebPayEnabled, isAcquiringEnabled);
                        return;
                    }
                    // Rethrows any exception the receiver recorded. The finally block recycles
                    // both Parcels either way.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPaymentMessage(String message) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same layout as onPaymentFailed, so the transaction code alone routes it to
                    // onPaymentMessage.
                    _data.writeString(message);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onPaymentMessage, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onPaymentMessage(message);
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
