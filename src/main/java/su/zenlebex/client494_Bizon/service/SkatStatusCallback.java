/*
 * Defines a cross-process status callback and the Binder stub and proxy that carry its fourteen
 * events between processes. asInterface returns the local stub when the binder was registered in
 * this process under the same descriptor, and otherwise a proxy around the remote binder. Each
 * proxy method writes the interface token and its arguments into a Parcel and sends them under a
 * fixed code from 1 to 14. The receiving stub's onTransact reads the arguments back in the order
 * written and calls the matching method. Booleans travel as ints and Order objects as a presence
 * flag followed by their own parcel data, so both sides must keep identical layouts.
 */
package su.zenlebex.client494_Bizon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import su.zenlebex.client494_Bizon.model.Order;

/**
 * Every method throws RemoteException because a proxy call goes through Binder. The transaction
 * code for each is set in onTransact and the proxy, independent of the order declared here.
 */
public interface SkatStatusCallback extends IInterface {
    void onFinished() throws RemoteException;
    void onPriceUpdated(String currency, double amount) throws RemoteException;
    void onStageChanged(int stage) throws RemoteException;
    void onPaymentResult(String currency, double amount, String paymentType) throws RemoteException;
    void onErrorReported(int code) throws RemoteException;
    void onTimedOut(int reason) throws RemoteException;
    void onOrderUpdated(Order order, int status, long timestamp) throws RemoteException;
    void onProgressChanged(int status, int progress, boolean active, String message) throws RemoteException;
    void onStarted() throws RemoteException;
    void onConnectionChanged(boolean connected, int reason, int error) throws RemoteException;
    void onCancelled() throws RemoteException;
    void onOrderAccepted(Order order, long timestamp) throws RemoteException;
    void onBalanceChanged(String currency, double amount, int reason) throws RemoteException;
    void onMessageReceived(String message, int timestamp) throws RemoteException;

    /**
     * Base class for the receiving side. A subclass supplies the fourteen callbacks, and Binder
     * routes incoming transactions to onTransact.
     */
    public static abstract class SkatStatusCallbackStub extends Binder implements SkatStatusCallback {
        /**
         * Every proxy request writes this first, and enforceInterface verifies it before any
         * argument is read. The two sides only interoperate when they use the identical string.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client494_Bizon.service.ISkatStatusCallback";

        public SkatStatusCallbackStub() {
            // Registers this object as the local implementation for DESCRIPTOR, which is what
            // queryLocalInterface finds in asInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. An in-process stub is returned as-is, so its calls skip
         * parceling and run directly on the caller's thread. Any other binder gets a newly created
         * proxy.
         */
        public static SkatStatusCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof SkatStatusCallback) {
                return (SkatStatusCallback) iInterface;
            }
            return new SkatStatusCallbackProxy(obj);
        }

        /**
         * Each case checks the interface token before reading any arguments. A mismatched
         * descriptor makes enforceInterface throw SecurityException.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code map: 1 onStarted, 2 onStageChanged, 3 onConnectionChanged, 4 onTimedOut, 5
            // onErrorReported, 6 onProgressChanged, 7 onMessageReceived, 8 onCancelled, 9
            // onFinished, 10 onOrderUpdated, 11 onOrderAccepted, 12 onPriceUpdated, 13
            // onBalanceChanged, 14 onPaymentResult.
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    this.onStarted();
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    this.onStageChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    // The first int becomes connected, and any nonzero value counts as true, so
                    // the proxy's 1 maps back to true and 0 to false. Reason and error follow in
                    // write order.
                    this.onConnectionChanged(data.readInt() != 0, data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    this.onTimedOut(data.readInt());
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    this.onErrorReported(data.readInt());
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments arrive as status, progress, the active flag, then message. The
                    // flag is an int tested against zero, and a null message written by
                    // writeString is read back as null.
                    this.onProgressChanged(data.readInt(), data.readInt(), data.readInt() != 0, data.readString());
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface(DESCRIPTOR);
                    this.onMessageReceived(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface(DESCRIPTOR);
                    this.onCancelled();
                    reply.writeNoException();
                    return true;
                case 9:
                    data.enforceInterface(DESCRIPTOR);
                    this.onFinished();
                    reply.writeNoException();
                    return true;
                case 10:
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int says whether an Order follows: nonzero means Order.CREATOR
                    // rebuilds it from the next bytes, while zero means null with nothing extra
                    // written. Arguments evaluate left to right, so the status int and timestamp
                    // long are read only after the Order data is consumed.
                    this.onOrderUpdated(data.readInt() != 0 ? Order.CREATOR.createFromParcel(data) : null, data.readInt(), data.readLong());
                    reply.writeNoException();
                    return true;
                case 11:
                    data.enforceInterface(DESCRIPTOR);
                    // Uses the same presence-flag layout as code 10, followed by a single long
                    // timestamp and no status.
                    this.onOrderAccepted(data.readInt() != 0 ? Order.CREATOR.createFromParcel(data) : null, data.readLong());
                    reply.writeNoException();
                    return true;
                case 12:
                    data.enforceInterface(DESCRIPTOR);
                    // Currency string, then amount double. Codes 13 and 14 extend this same
                    // prefix, adding an int reason or a second string.
                    this.onPriceUpdated(data.readString(), data.readDouble());
                    reply.writeNoException();
                    return true;
                case 13:
                    data.enforceInterface(DESCRIPTOR);
                    this.onBalanceChanged(data.readString(), data.readDouble(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 14:
                    data.enforceInterface(DESCRIPTOR);
                    this.onPaymentResult(data.readString(), data.readDouble(), data.readString());
                    reply.writeNoException();
                    return true;
                // Replies with DESCRIPTOR for the standard descriptor query; no token is checked
                // for this code.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Any other code is left to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Returns the proxies' shared static fallback. Proxy methods call it only when transact
         * returns false and the fallback is non-null.
         */
        public static SkatStatusCallback getDefaultImpl() {
            return SkatStatusCallbackProxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Sending side. Every method obtains two pooled parcels, writes the token and arguments,
         * and transacts with flags 0 so the call waits for the reply. Both parcels are recycled in
         * finally.
         */
        private static class SkatStatusCallbackProxy implements SkatStatusCallback {
            private IBinder remote;
            /**
             * One static slot serves all proxy instances. When transact returns false and this is
             * null, the method goes on to readException instead of calling a fallback.
             */
            public static SkatStatusCallback sDefaultImpl;

            SkatStatusCallbackProxy(IBinder obj) {
                this.remote = obj;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onFinished() throws RemoteException {
                // Parcels come from Parcel's shared pool. Recycling them in finally returns them
                // even when readException or the fallback throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Code 9; the request carries only the token.
                    if (!this.remote.transact(9, data, reply, 0) && SkatStatusCallbackStub.getDefaultImpl() != null) {
                        SkatStatusCallbackStub.getDefaultImpl().onFinished();
                        return;
                    }
                    // Rethrows here any exception the receiving side wrote into the reply. A reply
                    // holding writeNoException lets the call return normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPriceUpdated(String currency, double amount) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeString accepts null, and the stub's readString then returns null, so
                    // currency may arrive as null.
                    data.writeString(currency);
                    data.writeDouble(amount);
                    // Code 12 pairs with the stub's readString followed by readDouble, matching
                    // the two writes above.
                    if (!this.remote.transact(12, data, reply, 0) && SkatStatusCallbackStub.getDefaultImpl() != null) {
                        SkatStatusCallbackStub.getDefaultImpl().onPriceUpdated(currency, amount);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStageChanged(int stage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(stage);
                    // Code 2 carries one int, the stage.
                    if (!this.remote.transact(2, data, reply, 0) && SkatStatusCallbackStub.getDefaultImpl() != null) {
                        SkatStatusCallbackStub.getDefaultImpl().onStageChanged(stage);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPaymentResult(String currency, double amount, String paymentType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(currency);
                    data.writeDouble(amount);
                    data.writeString(paymentType);
                    // Code 14 writes currency, amount and paymentType in that order, with the two
                    // strings around the double. Reordering these writes breaks the stub's reads.
                    if (!this.remote.transact(14, data, reply, 0) && SkatStatusCallbackStub.getDefaultImpl() != null) {
                        SkatStatusCallbackStub.getDefaultImpl().onPaymentResult(currency, amount, paymentType);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onErrorReported(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    // Errors use code 5 and timeouts use code 4, each carrying one int. A swapped
                    // code would still parse but would reach the wrong callback.
                    if (!this.remote.transact(5, data, reply, 0) && SkatStatusCallbackStub.getDefaultImpl() != null) {
                        SkatStatusCallbackStub.getDefaultImpl().onErrorReported(code);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTimedOut(int reason) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(reason);
                    if (!this.remote.transact(4, data, reply, 0) && SkatStatusCallbackStub.getDefaultImpl() != null) {
                        SkatStatusCallbackStub.getDefaultImpl().onTimedOut(reason);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onOrderUpdated(Order order, int status, long timestamp) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A 1 marks an Order whose own writeToParcel data follows, and 0 marks null
                    // with no further bytes. The stub's ternary depends on exactly this layout.
                    // Example: a null order sends token, 0, status, timestamp.
                    if (order != null) {
                        data.writeInt(1);
                        order.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(status);
                    data.writeLong(timestamp);
                    // Code 10. If transact returns false and a fallback is set, the fallback gets
                    // the original arguments directly, including the same Order reference the
                    // caller passed.
                    if (!this.remote.transact(10, data, reply, 0) && SkatStatusCallbackStub.getDefaultImpl() != null) {
                        SkatStatusCallbackStub.getDefaultImpl().onOrderUpdated(order, status, timestamp);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProgressChanged(int status, int progress, boolean active, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(status);
                    data.writeInt(progress);
                    // Parcel has no boolean write here, so true is sent as 1 and false as 0. The
                    // stub decodes it with != 0.
                    data.writeInt(active ? 1 : 0);
                    data.writeString(message);
                    if (!this.remote.transact(6, data, reply, 0) && SkatStatusCallbackStub.getDefaultImpl() != null) {
                        SkatStatusCallbackStub.getDefaultImpl().onProgressChanged(status, progress, active, message);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStarted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Code 1; the request carries only the token.
                    if (!this.remote.transact(1, data, reply, 0) && SkatStatusCallbackStub.getDefaultImpl() != null) {
                        SkatStatusCallbackStub.getDefaultImpl().onStarted();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onConnectionChanged(boolean connected, int reason, int error) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // connected goes first as 1 or 0, then reason and error. For example,
                    // onConnectionChanged(true, 3, 0) sends 1, 3, 0 after the token.
                    data.writeInt(connected ? 1 : 0);
                    data.writeInt(reason);
                    data.writeInt(error);
                    if (!this.remote.transact(3, data, reply, 0) && SkatStatusCallbackStub.getDefaultImpl() != null) {
                        SkatStatusCallbackStub.getDefaultImpl().onConnectionChanged(connected, reason, error);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCancelled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Code 8; the request carries only the token, and the stub answers through
                    // writeNoException.
                    if (!this.remote.transact(8, data, reply, 0) && SkatStatusCallbackStub.getDefaultImpl() != null) {
                        SkatStatusCallbackStub.getDefaultImpl().onCancelled();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onOrderAccepted(Order order, long timestamp) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (order != null) {
                        data.writeInt(1);
                        order.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Only the long timestamp follows the Order block, matching the stub's
                    // readLong for code 11.
                    data.writeLong(timestamp);
                    if (!this.remote.transact(11, data, reply, 0) && SkatStatusCallbackStub.getDefaultImpl() != null) {
                        SkatStatusCallbackStub.getDefaultImpl().onOrderAccepted(order, timestamp);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onBalanceChanged(String currency, double amount, int reason) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(currency);
                    data.writeDouble(amount);
                    // Code 13 layout: string, then double, then the int reason.
                    data.writeInt(reason);
                    if (!this.remote.transact(13, data, reply, 0) && SkatStatusCallbackStub.getDefaultImpl() != null) {
                        SkatStatusCallbackStub.getDefaultImpl().onBalanceChanged(currency, amount, reason);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMessageReceived(String message, int timestamp) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(message);
                    // This timestamp is an int, unlike the long used by the order callbacks, so it
                    // is written with writeInt and read with readInt.
                    data.writeInt(timestamp);
                    // Code 7: the stub reads the message first, then the int.
                    if (!this.remote.transact(7, data, reply, 0) && SkatStatusCallbackStub.getDefaultImpl() != null) {
                        SkatStatusCallbackStub.getDefaultImpl().onMessageReceived(message, timestamp);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
