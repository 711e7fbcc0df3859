/*
 * Delivers a region id together with a list of car strings across a Binder boundary.
 * Stub.asInterface returns the local Stub or a Proxy. The Proxy writes the token, the int and the
 * string list, then calls transact synchronously, with a fallback to a static default
 * implementation if the code is unhandled. Stub.onTransact checks the token and reads the two
 * values back in that order.
 */
package su.zenlebex.client494_Bizon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Callback для получения списка автомобилей региона
 */
public interface RegionCarsCallback extends IInterface {
    /**
     * The list arrives at the receiver as a new ArrayList of strings, built from the parcel.
     */
    void onRegionCarsLoaded(int regionId, List<String> carsJsonList) throws RemoteException;

    abstract class Stub extends Binder implements RegionCarsCallback {
        /**
         * Checked against the token of each request before any argument is read, so it must match
         * on both ends.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client494_Bizon.service.ISkatRegionCarsCallback";
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Returns null for a null binder, the in-process Stub when one is found, and otherwise a
         * Proxy.
         */
        public static RegionCarsCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof RegionCarsCallback) {
                return (RegionCarsCallback) iInterface;
            }
            return new RegionCarsCallback.Stub.Proxy(iBinder);
        }
        public static RegionCarsCallback getDefaultImpl() {
            return RegionCarsCallback.Stub.Proxy.sDefaultImpl;
        }
        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (transactionCode) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onRegionCarsLoaded:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the int first, then the list. A null list that Proxy wrote as a length
                    // of -1 arrives as null.
                    onRegionCarsLoaded(data.readInt(), data.createStringArrayList());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(transactionCode, data, reply, flags);
            }
        }

        /**
         * The only call code. Both processes must agree on it, or calls land in the default
         * branch.
         */
        static final int TRANSACTION_onRegionCarsLoaded = IBinder.FIRST_CALL_TRANSACTION + 0;

        private static class Proxy implements RegionCarsCallback {
            private IBinder mRemote;
            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }
            public IBinder asBinder() {
                return mRemote;
            }
            /**
             * Static fallback, used only when transact returns false and this field is set.
             */
            public static RegionCarsCallback sDefaultImpl;

            @Override
            public void onRegionCarsLoaded(int regionId, List<String> carsJsonList) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(regionId);
                    // Writes the element count and then each string, matching
                    // createStringArrayList on the Stub side.
                    _data.writeStringList(carsJsonList);
                    // Flag 0 makes the call wait for the receiver to finish.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onRegionCarsLoaded, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onRegionCarsLoaded(regionId, carsJsonList);
                        return;
                    }
                    // Rethrows any exception the receiver recorded. Both Parcels are recycled in
                    // finally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
