/*
 * Defines a cross-process callback for region events and the Binder plumbing that carries it.
 * asInterface returns the local stub directly when the binder lives in the same process, or wraps
 * a remote binder in a proxy. The proxy writes the interface token and the arguments into a Parcel
 * and sends them under a fixed transaction code. The stub's onTransact reads them back in the same
 * order and calls the matching abstract method on the receiving side. Codes 1 to 7 must agree
 * between proxy and stub, and each argument must be read in the order it was written.
 */
package su.zenlebex.client494_Bizon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client494_Bizon.model.Region;

/**
 * Seven callbacks, each able to throw RemoteException because a proxy call goes through Binder.
 * The stub and proxy below fix the transaction code for each method, independent of the
 * declaration order here.
 */
public interface SkatRegionsCallback extends IInterface {
    void onRegionLimitChanged(int regionId, int limit) throws RemoteException;
    void onRegionPriceChanged(int regionId, int mode) throws RemoteException;
    void onRegionStatusChanged(int regionId, int status) throws RemoteException;
    void updateRegions(List<Region> regions) throws RemoteException;
    void onRegionsCleared() throws RemoteException;
    void onRegionSelected(int regionId) throws RemoteException;
    void onRegionCountersChanged(int regionId, int current, int total) throws RemoteException;

    /**
     * Base class for the receiving side. A concrete subclass implements the seven callbacks, and
     * Binder delivers incoming transactions to onTransact on this object.
     */
    public static abstract class SkatRegionsCallbackStub extends Binder implements SkatRegionsCallback {
        /**
         * Every proxy request writes this token first, and enforceInterface checks it. Both ends
         * must use this exact string, and INTERFACE_TRANSACTION replies with it.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client494_Bizon.service.ISkatRegionsCallback";

        public SkatRegionsCallbackStub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface hand back the object itself for in-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder was registered in this process under the
         * same descriptor, it returns that local object; otherwise it builds a new proxy, and does
         * so on each call.
         */
        public static SkatRegionsCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof SkatRegionsCallback) {
                return (SkatRegionsCallback) iInterface;
            }
            return new SkatRegionsCallbackProxy(obj);
        }

        /**
         * Every case checks the interface token first. enforceInterface throws SecurityException
         * when the caller wrote a different descriptor.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code map: 1 updateRegions, 2 onRegionSelected, 3 onRegionCountersChanged, 4
            // onRegionStatusChanged, 5 onRegionPriceChanged, 6 onRegionsCleared, 7
            // onRegionLimitChanged. The proxy methods use the same numbers.
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the list written by writeTypedList. A null list travels as length -1
                    // and comes back as null, so implementations can receive null here.
                    this.updateRegions(data.createTypedArrayList(Region.CREATOR));
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    this.onRegionSelected(data.readInt());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the three reads yield regionId,
                    // current and total in the order the proxy wrote them.
                    this.onRegionCountersChanged(data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    this.onRegionStatusChanged(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    this.onRegionPriceChanged(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface(DESCRIPTOR);
                    this.onRegionsCleared();
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface(DESCRIPTOR);
                    this.onRegionLimitChanged(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                // Answers the standard descriptor query by writing DESCRIPTOR; no token check is
                // done for this code.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Any code not listed above is left to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Returns the fallback implementation held in the proxy's static field, shared by every
         * proxy instance. Proxy methods call it only when transact returns false.
         */
        public static SkatRegionsCallback getDefaultImpl() {
            return SkatRegionsCallbackProxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Sending side. Each method packs the token and arguments into a pooled Parcel and
         * transacts with flags 0, so it waits for the reply. It then rethrows any exception the
         * stub reported in that reply.
         */
        private static class SkatRegionsCallbackProxy implements SkatRegionsCallback {
            private IBinder remote;
            /**
             * Static, so one fallback serves all proxies of this interface. When it is null and
             * transact returns false, the method falls through to readException.
             */
            public static SkatRegionsCallback sDefaultImpl;

            SkatRegionsCallbackProxy(IBinder obj) {
                this.remote = obj;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onRegionLimitChanged(int regionId, int limit) throws RemoteException {
                // Both parcels come from Parcel's pool and are recycled in finally. This holds on
                // the fallback return and also when readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(regionId);
                    data.writeInt(limit);
                    // Code 7 matches the stub's onRegionLimitChanged case, which reads regionId
                    // and then limit.
                    if (!this.remote.transact(7, data, reply, 0) && SkatRegionsCallbackStub.getDefaultImpl() != null) {
                        SkatRegionsCallbackStub.getDefaultImpl().onRegionLimitChanged(regionId, limit);
                        return;
                    }
                    // Throws on the caller's thread any exception the receiving side wrote into
                    // the reply. After writeNoException it returns normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRegionPriceChanged(int regionId, int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(regionId);
                    data.writeInt(mode);
                    if (!this.remote.transact(5, data, reply, 0) && SkatRegionsCallbackStub.getDefaultImpl() != null) {
                        SkatRegionsCallbackStub.getDefaultImpl().onRegionPriceChanged(regionId, mode);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRegionStatusChanged(int regionId, int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(regionId);
                    data.writeInt(status);
                    if (!this.remote.transact(4, data, reply, 0) && SkatRegionsCallbackStub.getDefaultImpl() != null) {
                        SkatRegionsCallbackStub.getDefaultImpl().onRegionStatusChanged(regionId, status);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateRegions(List<Region> regions) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeTypedList writes the element count and then each Region through its own
                    // writeToParcel. The stub rebuilds the list with Region.CREATOR.
                    data.writeTypedList(regions);
                    if (!this.remote.transact(1, data, reply, 0) && SkatRegionsCallbackStub.getDefaultImpl() != null) {
                        SkatRegionsCallbackStub.getDefaultImpl().updateRegions(regions);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRegionsCleared() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments: the request holds only the interface token.
                    if (!this.remote.transact(6, data, reply, 0) && SkatRegionsCallbackStub.getDefaultImpl() != null) {
                        SkatRegionsCallbackStub.getDefaultImpl().onRegionsCleared();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRegionSelected(int regionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(regionId);
                    if (!this.remote.transact(2, data, reply, 0) && SkatRegionsCallbackStub.getDefaultImpl() != null) {
                        SkatRegionsCallbackStub.getDefaultImpl().onRegionSelected(regionId);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRegionCountersChanged(int regionId, int current, int total) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(regionId);
                    data.writeInt(current);
                    data.writeInt(total);
                    // Code 3 carries regionId, current and total as 32-bit ints. The stub's three
                    // readInt calls read them back in the same sequence.
                    if (!this.remote.transact(3, data, reply, 0) && SkatRegionsCallbackStub.getDefaultImpl() != null) {
                        SkatRegionsCallbackStub.getDefaultImpl().onRegionCountersChanged(regionId, current, total);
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
