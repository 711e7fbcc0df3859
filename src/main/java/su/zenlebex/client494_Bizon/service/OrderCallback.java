/*
 * Notifies a receiver across a Binder boundary about a single order: either a full Order object or
 * just its id and a new status. Stub.asInterface returns the local Stub or a Proxy. Proxy methods
 * parcel the arguments after the interface token and call transact synchronously, falling back to
 * a static default implementation if the code is unhandled. Stub.onTransact checks the token and
 * decodes the arguments in the same order.
 */
package su.zenlebex.client494_Bizon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import su.zenlebex.client494_Bizon.model.Order;

/**
 * Callback для изменений конкретного заказа
 */
public interface OrderCallback extends IInterface {
    /**
     * The order may be null. Proxy sends a presence flag before the object so that the Stub can
     * return null instead of reading an Order.
     */
    void onOrderUpdated(Order order) throws RemoteException;
    /**
     * Both ints are sent in order: the id first, then the status.
     */
    void onOrderStatusChanged(int orderId, int newStatus) throws RemoteException;

    abstract class Stub extends Binder implements OrderCallback {
        /**
         * Checked by enforceInterface before any argument is read, so both ends must use the same
         * string.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client494_Bizon.service.ISkatOrderCallback";
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Returns null for a null binder, the local Stub for a binder in this process, and
         * otherwise a Proxy.
         */
        public static OrderCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof OrderCallback) {
                return (OrderCallback) iInterface;
            }
            return new OrderCallback.Stub.Proxy(iBinder);
        }
        public static OrderCallback getDefaultImpl() {
            return OrderCallback.Stub.Proxy.sDefaultImpl;
        }
        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (transactionCode) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onOrderUpdated:
                    data.enforceInterface(DESCRIPTOR);
                    // A leading 0 gives null without reading further. Any non-zero value builds
                    // the Order from the following bytes with Order.CREATOR.
                    onOrderUpdated(data.readInt() != 0 ? Order.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOrderStatusChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first int is orderId and the
                    // second is newStatus, the order Proxy wrote them in.
                    onOrderStatusChanged(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(transactionCode, data, reply, flags);
            }
        }

        /**
         * Fixed codes that sender and receiver must share. Changing one sends calls to the wrong
         * case or to the default branch.
         */
        static final int TRANSACTION_onOrderUpdated = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onOrderStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 1;

        private static class Proxy implements OrderCallback {
            private IBinder mRemote;
            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }
            public IBinder asBinder() {
                return mRemote;
            }
            /**
             * Static fallback for every Proxy of this interface, consulted only when transact
             * returns false and this field is set.
             */
            public static OrderCallback sDefaultImpl;

            @Override
            public void onOrderUpdated(Order order) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 followed by the parceled Order, or just 0 for null, which is the
                    // flag the Stub reads first.
                    if (order != null) {
                        _data.writeInt(1);
                        order.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Synchronous call: flag 0 waits for the receiver to finish.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onOrderUpdated, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onOrderUpdated(order);
                        return;
                    }
                    // Rethrows an exception the receiver recorded. Both Parcels are recycled in
                    // finally either way.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onOrderStatusChanged(int orderId, int newStatus) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(orderId);
                    _data.writeInt(newStatus);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onOrderStatusChanged, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onOrderStatusChanged(orderId, newStatus);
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
