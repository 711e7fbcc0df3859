/*
 * Streams location data across a Binder boundary: position fixes, satellite lists and a GPS status
 * summary. Stub.asInterface gives a sender either the in-process Stub or a Proxy around a remote
 * binder. Each Proxy method writes the token and its arguments in a fixed order, calls transact
 * synchronously, and falls back to a static default implementation when the receiver reports the
 * code as unhandled. Stub.onTransact reverses the process: it checks the token, reads values in
 * the same order and calls the receiver's method.
 */
package su.zenlebex.client494_Bizon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client494_Bizon.model.GpsSatellite;

/**
 * Callback для получения местоположения
 */
public interface LocationCallback extends IInterface {

    /**
     * The list crosses the boundary as parceled GpsSatellite objects, so the receiver gets a new
     * list rather than the sender's instance.
     */
    void onSatellitesChanged(List<GpsSatellite> satellites) throws RemoteException;
    /**
     * The boolean is sent as an int (1 or 0), followed by the two ints in declaration order.
     */
    void onGpsStatus(boolean hasGps, int satCount, int fixQuality) throws RemoteException;
    void onLocationChanged(double lat, double lon, float speed, float bearing, float accuracy) throws RemoteException;

    abstract class Stub extends Binder implements LocationCallback {
        /**
         * Must match on both sides, because every request's token is checked against it before any
         * argument is read.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client494_Bizon.service.ISkatLocationCallback";
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Returns null for a null binder, the local Stub when one is registered under DESCRIPTOR,
         * and otherwise a Proxy that forwards calls through the binder.
         */
        public static LocationCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof LocationCallback) {
                return (LocationCallback) iInterface;
            }
            return new Proxy(iBinder);
        }
        public static LocationCallback getDefaultImpl() {
            return LocationCallback.Stub.Proxy.sDefaultImpl;
        }
        public IBinder asBinder() {
            return this;
        }

        /**
         * Reads values in exactly the order the matching Proxy method wrote them. Unknown codes go
         * to Binder.onTransact.
         */
        public boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (transactionCode) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onLocationChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads two doubles and then three floats, matching the writes: lat, lon,
                    // speed, bearing, accuracy. Java evaluates arguments left to right, which
                    // keeps this order.
                    onLocationChanged(data.readDouble(), data.readDouble(), data.readFloat(), data.readFloat(), data.readFloat());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onSatellitesChanged:
                    data.enforceInterface(DESCRIPTOR);
                    // Rebuilds the list with GpsSatellite.CREATOR. A null list sent by Proxy
                    // arrives as null, and an empty list arrives as an empty ArrayList.
                    onSatellitesChanged(data.createTypedArrayList(GpsSatellite.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onGpsStatus:
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero first int reads as true. The next two reads give satCount and
                    // then fixQuality. For example, the writes 1, 7, 2 become (true, 7, 2).
                    onGpsStatus(data.readInt() != 0, data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(transactionCode, data, reply, flags);
            }
        }

        /**
         * Codes are fixed offsets from FIRST_CALL_TRANSACTION. Both processes must agree on them,
         * because a changed value would route a call to a different method.
         */
        static final int TRANSACTION_onLocationChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onSatellitesChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onGpsStatus = IBinder.FIRST_CALL_TRANSACTION + 2;

        private static class Proxy implements LocationCallback {
            private IBinder mRemote;
            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }
            public IBinder asBinder() {
                return mRemote;
            }
            /**
             * Shared static fallback, used only when transact returns false and this field has
             * been set.
             */
            public static LocationCallback sDefaultImpl;

            @Override
            public void onLocationChanged(double lat, double lon, float speed, float bearing, float accuracy) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeDouble(lat);
                    _data.writeDouble(lon);
                    _data.writeFloat(speed);
                    _data.writeFloat(bearing);
                    _data.writeFloat(accuracy);
                    // Blocks until the receiver returns, because flag 0 asks for a two-way call.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onLocationChanged, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onLocationChanged(lat, lon, speed, bearing, accuracy);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSatellitesChanged(List<GpsSatellite> satellites) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the element count followed by each satellite. GpsSatellite's
                    // writeToParcel and its CREATOR must agree on the field layout.
                    _data.writeTypedList(satellites);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onSatellitesChanged, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSatellitesChanged(satellites);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onGpsStatus(boolean hasGps, int satCount, int fixQuality) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Encodes the boolean as 1 or 0 because the Stub decodes it with readInt() !=
                    // 0.
                    _data.writeInt(hasGps ? 1 : 0);
                    _data.writeInt(satCount);
                    _data.writeInt(fixQuality);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onGpsStatus, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onGpsStatus(hasGps, satCount, fixQuality);
                        return;
                    }
                    // Rethrows on this side any exception the receiver wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }
}
