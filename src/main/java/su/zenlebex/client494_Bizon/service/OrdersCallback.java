/*
 * Delivers whole lists across a Binder boundary: loaded orders, updated orders, and free orders.
 * Stub.asInterface gives a sender either the local Stub or a Proxy. Each Proxy method writes the
 * interface token and one typed list, then calls transact synchronously. If the receiver does not
 * handle the code, the call is replayed on the static default implementation when one is set.
 * Stub.onTransact checks the token, rebuilds the list with the matching CREATOR and calls the
 * receiver.
 */
package su.zenlebex.client494_Bizon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client494_Bizon.model.FreeOrder;
import su.zenlebex.client494_Bizon.model.Order;

/**
 * Callback для изменений в списке заказов
 */
public interface OrdersCallback extends IInterface {
    /**
     * Shares its parcel layout with onOrdersUpdated: a token and then a list of Order. Only the
     * transaction code tells them apart.
     */
    void onOrdersLoaded(List<Order> orders) throws RemoteException;
    /**
     * Uses FreeOrder rather than Order, so the Stub must rebuild it with FreeOrder.CREATOR.
     */
    void onFreeOrdersLoaded(List<FreeOrder> freeOrders) throws RemoteException;
    void onOrdersUpdated(List<Order> orders) throws RemoteException;

    abstract class Stub extends Binder implements OrdersCallback {
        /**
         * The token written first in every request and checked before any list is read. Both ends
         * must use the identical string.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client494_Bizon.service.ISkatOrdersCallback";
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Returns null for a null binder, the in-process Stub when one is registered under
         * DESCRIPTOR, and otherwise a Proxy.
         */
        public static OrdersCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof OrdersCallback) {
                return (OrdersCallback) iInterface;
            }
            return new OrdersCallback.Stub.Proxy(iBinder);
        }
        public static OrdersCallback getDefaultImpl() {
            return OrdersCallback.Stub.Proxy.sDefaultImpl;
        }
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches by code, rebuilding each list with the creator that matches its element type.
         * Unknown codes go to Binder.onTransact.
         */
        public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (transactionCode) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onFreeOrdersLoaded:
                    data.enforceInterface(DESCRIPTOR);
                    // Pairing this code with Order.CREATOR instead would read FreeOrder bytes as
                    // Order fields.
                    onFreeOrdersLoaded(data.createTypedArrayList(FreeOrder.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOrdersLoaded:
                    data.enforceInterface(DESCRIPTOR);
                    // A null list written by Proxy arrives here as null, and an empty list as an
                    // empty ArrayList.
                    onOrdersLoaded(data.createTypedArrayList(Order.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onOrdersUpdated:
                    data.enforceInterface(DESCRIPTOR);
                    onOrdersUpdated(data.createTypedArrayList(Order.CREATOR));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(transactionCode, data, reply, flags);
            }
        }

        /**
         * Numbered differently from the declaration order: free orders +0, loaded +1, updated +2.
         * Only these values, shared by both processes, define which method runs.
         */
        static final int TRANSACTION_onFreeOrdersLoaded = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onOrdersLoaded = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onOrdersUpdated = IBinder.FIRST_CALL_TRANSACTION + 2;

        private static class Proxy implements OrdersCallback {
            private IBinder mRemote;
            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }
            public IBinder asBinder() {
                return mRemote;
            }
            /**
             * Static fallback, used only when transact returns false and this field is non-null.
             */
            public static OrdersCallback sDefaultImpl;

            @Override
            public void onOrdersLoaded(java.util.List<Order> orders) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeTypedList writes the count and then each Order. A null list is written
                    // as a length of -1.
                    _data.writeTypedList(orders);
                    // Flag 0 blocks until the receiver's onTransact has returned.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onOrdersLoaded, _data, _reply, 0);
                    // A false result means the code was unhandled. The same list object is then
                    // passed to the default implementation.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onOrdersLoaded(orders);
                        return;
                    }
                    // Rethrows any exception recorded by the receiver.
                    _reply.readException();
                } finally {
                    // Recycled in finally, so both Parcels go back to the pool even when the call
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFreeOrdersLoaded(java.util.List<FreeOrder> freeOrders) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(freeOrders);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onFreeOrdersLoaded, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onFreeOrdersLoaded(freeOrders);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onOrdersUpdated(java.util.List<Order> orders) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedList(orders);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onOrdersUpdated, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onOrdersUpdated(orders);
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
