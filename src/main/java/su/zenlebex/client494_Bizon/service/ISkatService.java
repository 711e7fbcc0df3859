/*
 * Declares the calls the service offers to bound clients on top of SkatServiceInterface, along
 * with the Stub base class. Stub registers itself under a descriptor when it is constructed, and
 * asInterface finds that same object again through queryLocalInterface. A client holding the
 * binder therefore gets the object itself and calls it directly. There is no proxy, so a binder
 * from another process yields null. Every declaration throws RemoteException as binder interfaces
 * require; with a local object, any such exception comes straight from the implementation.
 */
package su.zenlebex.client494_Bizon.service;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client494_Bizon.model.Order;
import su.zenlebex.client494_Bizon.model.OrderExtra;
import su.zenlebex.client494_Bizon.model.Rate;
import su.zenlebex.client494_Bizon.model.Server;

/**
 * The service's binder interface (with the calls of SkatServiceInterface). Clients bind in the
 * service's own process, so asInterface hands
 * back the binder itself and no calls are parcelled.
 */
public interface ISkatService extends IInterface, SkatServiceInterface {
    /**
     * Listener registration comes in add and remove pairs taking the same callback type:
     * addOrderListener and removeOrderListener both take SkatRegionsCallback, and addStateListener
     * and removeStateListener both take RegionCarsCallback.
     */
    void resumeSync() throws RemoteException;
    void addSessionListener(PromisedPaymentsCallback _callback) throws RemoteException;
    void rejectOrder(int _orderId) throws RemoteException;
    void addOrderListener(SkatRegionsCallback _callback) throws RemoteException;
    double calculateFare(double initialFare, boolean notify, boolean amountOnly) throws RemoteException;
    void deleteOrder(int delay) throws RemoteException;
    void addRateListener(RateListener listener) throws RemoteException;
    boolean isOrderActive(int rateId) throws RemoteException;
    void addUpdateListener(UpdateListener listener) throws RemoteException;
    void requestOrder(int orderId) throws RemoteException;
    void setRange(int orderId, int range) throws RemoteException;
    void notifyReady() throws RemoteException;
    Location getLastLocation() throws RemoteException;
    void addTimerListener(LocationCallback _callback) throws RemoteException;
    void connect() throws RemoteException;
    void refreshAll() throws RemoteException;
    void removeAlertListener(AlertListener _callback) throws RemoteException;
    void submitOrder(Order modelOrder) throws RemoteException;
    void selectRegion(int orderId) throws RemoteException;
    void selectRate(int regionId) throws RemoteException;
    void removeOrderListener(SkatRegionsCallback _callback) throws RemoteException;
    void logout() throws RemoteException;
    int[] getSelectedIds() throws RemoteException;
    void setRadius(int orderId) throws RemoteException;
    void clearHistory() throws RemoteException;
    Order getOrderAt(int id) throws RemoteException;
    void refreshOrders() throws RemoteException;
    List<Order> getCompletedOrders() throws RemoteException;
    int getState() throws RemoteException;
    void removeStateListener(RegionCarsCallback _callback) throws RemoteException;
    int cancelOrder(int orderId) throws RemoteException;
    void pauseSync() throws RemoteException;
    void acceptOrder(int orderId) throws RemoteException;
    void syncOrders() throws RemoteException;
    List<Order> getActiveOrders() throws RemoteException;
    void removeTimerListener(LocationCallback _callback) throws RemoteException;
    String getUserName() throws RemoteException;
    Order getOrderById(int orderId) throws RemoteException;
    void clearCache() throws RemoteException;
    void addMessageListener(OrderCallback _callback) throws RemoteException;
    void removeChatListener(SkatStatusCallback _callback) throws RemoteException;
    void setKeepAlive(boolean isBusy) throws RemoteException;
    void addConnectionListener(FiscalCallback _callback) throws RemoteException;
    void removeMessageListener(OrderCallback _callback) throws RemoteException;
    void addStateListener(RegionCarsCallback _callback) throws RemoteException;
    void saveCredentials(String login, String password) throws RemoteException;
    void stopService() throws RemoteException;
    void updateProfile(String _order, String _text) throws RemoteException;
    void addAlertListener(AlertListener _callback) throws RemoteException;
    void removeConnectionListener(FiscalCallback _callback) throws RemoteException;
    List<String> getFavouriteNames() throws RemoteException;
    int getPriority(int orderId) throws RemoteException;
    void setSortOrder(int orderId) throws RemoteException;
    void setOrderStatus(int state) throws RemoteException;
    List<Rate> getRates() throws RemoteException;
    void stopTracking() throws RemoteException;
    void flushQueue() throws RemoteException;
    void addLocationListener(OrdersCallback _callback) throws RemoteException;
    void reconnect() throws RemoteException;
    void setStatus(int rateId) throws RemoteException;
    void removeUpdateListener(UpdateListener _callback) throws RemoteException;
    List<OrderExtra> attachExtras(List<OrderExtra> extras) throws RemoteException;
    void removeLocationListener(OrdersCallback _callback) throws RemoteException;
    Order getOrderByRef(int orderRef) throws RemoteException;
    void startOrder() throws RemoteException;
    void setTimeout(int orderId) throws RemoteException;
    int getUnreadCount() throws RemoteException;
    void selectOrder(int orderId) throws RemoteException;
    void resetSession() throws RemoteException;
    void checkUpdates() throws RemoteException;
    String signRequest(String uri, String method) throws RemoteException;
    String getToken() throws RemoteException;
    void syncOrdersLegacy() throws RemoteException;
    void resetRates() throws RemoteException;
    double convertAmount(double initialFare, boolean notify) throws RemoteException;
    int getNetworkState() throws RemoteException;
    /**
     * Server is a plain class, not Parcelable, so it can cross this interface only as an
     * in-process call.
     */
    Server getServer() throws RemoteException;
    void clearCacheAlerts() throws RemoteException;
    void startService() throws RemoteException;
    List<String> getServerNames() throws RemoteException;
    String getUserNameLegacy() throws RemoteException;
    void resetCache() throws RemoteException;
    void setNotifications(boolean enable) throws RemoteException;
    void setNotificationsLegacy(int status) throws RemoteException;
    void restoreSession() throws RemoteException;
    void resetRatesLegacy() throws RemoteException;
    String getSummary(boolean shortForm) throws RemoteException;
    void startServiceLegacy() throws RemoteException;
    /**
     * Abstract, so subclasses implement every declared call; the Stub itself supplies only binder
     * identity and lookup.
     */
    abstract class Stub extends Binder implements ISkatService {
        /**
         * The constructor and asInterface must use this same string, or the lookup finds nothing.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client494_Bizon.service.ISkatService";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on this binder
            // returns it, with no separate registration step.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISkatService asInterface(IBinder iBinder) {
            // A null binder gives null rather than an exception.
            if (iBinder == null) {
                return null;
            }
            // queryLocalInterface returns an object only for a binder in this process that is
            // registered under this descriptor; a proxy to another process returns null.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Also rejects a local interface registered under this descriptor that does not
            // implement ISkatService.
            if (iInterface instanceof ISkatService) {
                return (ISkatService) iInterface;
            }
            // Callers must check for null, since no proxy is built as a fallback.
            return null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder.
            return this;
        }
    }
}
