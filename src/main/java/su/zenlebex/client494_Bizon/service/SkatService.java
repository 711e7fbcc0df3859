/*
 * An Android Service that holds the driver's session with the dispatch server. It builds a
 * ServerConnection from the "servers" setting and logs in once the connection opens. It then
 * parses each line from the server in onLine, dispatching on the line's first semicolon-separated
 * field to handlers that fill the database and the shared fields and notify the matching callback
 * lists. Order changes are serialized by locking orderState, which holds the active order, its
 * status, screen and timer and is saved after each change; the taximeter follows the active
 * order's rate. GPS fixes arrive on the main looper and go to the taximeter and the location
 * callbacks.
 */
package su.zenlebex.client494_Bizon.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.github.zafarkhaja.semver.Version;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import db.ArticleEntity;
import db.ChatChannelEntity;
import db.Database;
import db.ExtraEntity;
import db.OrderEntity;
import network.ServerConnection;
import orders.OrderStatus;
import util.AckCallback;
import util.Logger;
import util.TextUtil;

import su.zenlebex.client494_Bizon.model.Article;
import su.zenlebex.client494_Bizon.model.ChatMessage;
import su.zenlebex.client494_Bizon.model.FreeOrder;
import su.zenlebex.client494_Bizon.model.GlobalExtra;
import su.zenlebex.client494_Bizon.model.Order;
import su.zenlebex.client494_Bizon.model.PendingOrder;
import su.zenlebex.client494_Bizon.model.Place;
import su.zenlebex.client494_Bizon.model.Profile;
import su.zenlebex.client494_Bizon.model.Rate;
import su.zenlebex.client494_Bizon.model.Server;
import su.zenlebex.client494_Bizon.taxometr.Taximeter;

/**
 * The driver's service: the connection to the dispatch server, the active order, the meter and
 * the location. The app's screens bind to it and call its SkatServiceBinder. The server is named
 * by the setting "servers" (host:port, several separated by commas).
 */
public class SkatService extends Service implements ServerConnection.Listener, LocationListener {
    private static final String TAG = "SkatService";

    public final CallbackList<FiscalCallback> fiscalCallbacks = new CallbackList<>();
    public final CallbackList<ProfileListener> chatCallbacks = new CallbackList<>();
    public final CallbackList<PromisedPaymentsCallback> promisedPaymentsCallbacks = new CallbackList<>();
    public final CallbackList<SkatRegionsCallback> regionsCallbacks = new CallbackList<>();
    public final CallbackList<UpdateListener> articlesCallbacks = new CallbackList<>();
    public final CallbackList<LocationCallback> locationCallbacks = new CallbackList<>();
    public final CallbackList<AlertListener> taximeterCallbacks = new CallbackList<>();
    public final CallbackList<SkatStatusCallback> statusCallbacks = new CallbackList<>();
    public final CallbackList<RegionCarsCallback> regionCarsCallbacks = new CallbackList<>();
    public final CallbackList<OrderCallback> orderCallbacks = new CallbackList<>();
    public final CallbackList<OrdersCallback> ordersCallbacks = new CallbackList<>();
    public final RemoteCallbackList<RateListener> commandCallbacks = new RemoteCallbackList<>();

    public SharedPreferences preferences;
    public Database database;
    public Taximeter taximeter;
    public OrderState orderState;
    public FollowUpOrder followUpOrder;
    public Sound sound;
    public SoundPlayer alerts;
    public SoundPlayer player;
    public Chat chat;
    public Scheduler scheduler;
    public Reports reports;
    public final Clients clients = new Clients();
    public ServerConnection connection;
    /**
     * Written on the main looper by onLocationChanged and read by sendLocation; stays null until
     * the first fix.
     */
    public volatile Location location;

    public volatile Profile user;
    /**
     * Replaced as a whole map by onRegions, so a reader always sees one complete set.
     */
    public volatile Map<Integer, RegionInfo> regions;
    /**
     * Null means no region limit is in force; onRegionLimit sets it or clears it.
     */
    public volatile Integer limitRegionId;
    public volatile int limitValue;
    /**
     * Filled from the last $LOGINOK line and cleared at each login, so it is empty before the
     * first one.
     */
    public final Set<String> features = ConcurrentHashMap.newKeySet();
    public volatile Version serverVersion = Version.of(0);
    public volatile List<String> favourites = new ArrayList<>();
    public final AtomicBoolean searching = new AtomicBoolean();

    /**
     * 1 with no active order, 2 once an order is taken on (setActiveOrder), 3 once it is started
     * (onOrderStarted); onRejected and refreshState put it back to 1.
     */
    public volatile int screen = 1;
    /** 0 offline, 1 connected, 2 logged in */
    public volatile int connectionState;
    /**
     * True only in state 2; setConnectionState keeps it in step with connectionState.
     */
    public volatile boolean connected;
    public volatile boolean credentialsSet;
    public boolean exchangeOrder;
    public boolean offlineBlocked;
    public volatile Integer orderStatus;
    public volatile Integer reservedOrderId;
    public int confirmDelay;
    public int freeWaitMinutes;
    public long lastClientCallTime;
    /**
     * Counts disconnections since the last successful login; onLoggedIn resets it to 0.
     */
    public volatile int timeout;
    /**
     * The code from the last $LOGINERR line, reset to 0 on login.
     */
    public volatile int lastError;
    public String smsLog = "";
    public boolean showPreorder = true;
    public boolean checkUpdates = true;
    public volatile SkatServiceInterface orderCheckListener;

    /**
     * Each list whose flag is set is fetched again by onLoggedIn after every login.
     */
    public volatile boolean regionsRequested;
    public volatile boolean rateRegionsRequested;
    public volatile boolean ratesRequested;
    public volatile boolean orderTimesRequested;
    public volatile boolean templatesRequested;

    private SkatServiceBinder binder;
    private volatile List<Profile> profiles = new ArrayList<>();
    /**
     * The id last passed to loadOrder, kept even when no stored order had that id.
     */
    private Integer loadedOrderId;
    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        database = new Database(this);
        taximeter = new Taximeter(this);
        // The order state is created before the block below reads it, so an order saved before the
        // service stopped is restored here.
        orderState = new OrderState(this);
        followUpOrder = new FollowUpOrder(this);
        player = new SoundPlayer(this);
        alerts = new SoundPlayer(this);
        sound = new Sound(this);
        chat = new Chat(this);
        scheduler = new Scheduler(this);
        reports = new Reports(this);
        binder = new SkatServiceBinder(this);
        // Restores the saved order's status and screen. The rate is the one saved by id when there
        // is one, else the one rateOf derives from the order. The meter is restarted when the
        // saved status is 4.
        if (orderState.order != null) {
            orderStatus = orderState.status;
            screen = orderState.screen;
            if (orderState.rateId != null) {
                taximeter.selectRate(orderState.rateId);
            } else {
                taximeter.setRate(rateOf(orderState.order));
            }
            if (orderStatus == 4) taximeter.start(orderState.order, false, false);
        }
        // Read after the rate is chosen, because the free waiting time comes from the rate.
        freeWaitMinutes = taximeter.getFreeWaitMinutes();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A saved filter of 0 meters, the default, asks for updates by time alone.
        setDistanceFilter(preferences.getInt("distance_filter", 0));

        // Each comma-separated entry is split at its last colon: "host1:5000, host2:6000" gives
        // ("host1", 5000) and ("host2", 6000). An entry without a colon, or with the colon first,
        // is skipped, so an empty setting gives no servers.
        List<Server> _servers = new ArrayList<>();
        for (String _address : preferences.getString("servers", "").split(",")) {
            int _colon = _address.lastIndexOf(':');
            if (_colon > 0) {
                _servers.add(new Server(_address.substring(0, _colon).trim(), Integer.parseInt(_address.substring(_colon + 1).trim())));
            }
        }
        connection = new ServerConnection(_servers, this);
        connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Stops the sources of new events first (location, scheduled sends, pending binder
        // callbacks). Only then does it save the order state, cancel its timer, close the
        // connection through clients and release the players and the database.
        locationManager.removeUpdates(this);
        scheduler.stop();
        binder.cancelPendingCallbacks(true);
        orderState.save();
        orderState.cancelTimer();
        clients.closeAll();
        player.release();
        alerts.release();
        database.close();
        super.onDestroy();
    }

    // The connection and the log-in

    public void connect() {
        // When the connection opens, closeConnection is registered with clients, so
        // clients.closeAll() in onDestroy and stopSession closes it and reports state 0.
        if (connection.isOpen()) return;
        clients.add(this::closeConnection);
        connection.open();
    }

    private void closeConnection() {
        connection.close();
        setConnectionState(0);
    }

    public void login() {
        // Without a login nothing is sent. With the connection closed it is opened instead, and
        // onConnected calls login again once the connection is up.
        if (connection.getLogin() == null) return;
        if (!connection.isOpen()) {
            connect();
            return;
        }
        // The server answers with $LOGINOK or $LOGINERR, both handled in onLine.
        send("$LOGIN;" + connection.getLogin() + ";" + connection.getPassword());
    }

    public boolean isLoggedIn() {
        return connectionState >= 2;
    }

    public void send(String line) {
        connection.send(line);
    }

    /** Sends a request; its answer is taken in by the service. Returns the request's id. */
    public String request(String name, String payload) {
        // The answer goes to onAnswer together with the request's name; only a GETATTACHED answer
        // is acted on there.
        return String.valueOf(connection.nextRequest(name, payload, (_payload, _errorCode, _ackData) -> onAnswer(name, _payload, _errorCode)));
    }

    /**
     * Unlike request, the answer goes straight to the caller's callback and the service does not
     * see it.
     */
    public void requestJson(String name, JSONObject data, AckCallback callback) {
        connection.sendRequest(name, data.toString(), callback);
    }

    public boolean supportsRequest(String name) {
        return features.contains(name);
    }

    private void setConnectionState(int state) {
        // Listeners hear every change, including a repeat of the same state.
        connectionState = state;
        connected = state >= 2;
        statusCallbacks.each(callback -> callback.onStageChanged(state));
    }

    @Override
    public void onConnected() {
        // State 1 means connected but not logged in yet; login() then sends the credentials.
        setConnectionState(1);
        login();
    }

    @Override
    public void onDisconnected(String error) {
        Logger.info(TAG, "Connection lost: " + error);
        timeout++;
        setConnectionState(0);
    }

    /**
     * The fields are user id, name, server version and a comma-separated feature list. For example
     * "$LOGINOK;17;Name;2.1.0;chat,offline.blocked" gives user 17, version 2.1.0, the features
     * chat and offline.blocked, and offlineBlocked true. A bad id makes parseInt throw into
     * onLine's catch before the state reaches 2.
     */
    private void onLoggedIn(String[] fields) throws JSONException {
        user = new Profile(new JSONObject().put("id", Integer.parseInt(fields[1])).put("name", fields[2]));
        serverVersion = Version.parse(fields[3]);
        features.clear();
        // Empty entries are skipped, so an empty list or a trailing comma adds nothing.
        for (String _feature : fields[4].split(",")) {
            if (!_feature.isEmpty()) features.add(_feature);
        }
        offlineBlocked = features.contains("offline.blocked");
        timeout = 0;
        lastError = 0;
        setConnectionState(2);
        if (regionsRequested) send("$GETRGNS");
        if (rateRegionsRequested) send("$GETRATEREGIONS");
        if (ratesRequested) send("$GETRTS");
        if (orderTimesRequested) send("$GETORDERTIMES");
        if (templatesRequested) send("$GETSMSTMPLTS");
    }

    /** A line from the server that is not an answer to a request. */
    @Override
    public void onLine(String line) {
        // The limit of -1 keeps trailing empty fields, so "$RGNLIMIT;;" yields three fields. _rest
        // is everything after the first semicolon and is the JSON payload for most commands:
        // "$RTS;[...]" gives "[...]".
        String[] _fields = line.split(";", -1);
        String _rest = line.indexOf(';') < 0 ? "" : line.substring(line.indexOf(';') + 1);
        // Bad JSON, bad numbers or too few fields (an index past the array's end) only log the
        // line, so one malformed line does not stop the handling of later ones.
        try {
            switch (_fields[0]) {
                case "$LOGINOK":
                    onLoggedIn(_fields);
                    break;
                case "$LOGINERR":
                    lastError = Integer.parseInt(_fields[1]);
                    statusCallbacks.each(callback -> callback.onErrorReported(lastError));
                    break;
                case "$ORDER":
                    onOrder(new Order(new JSONObject(_rest)));
                    break;
                case "$CFRMOK":
                    onConfirmed(Integer.parseInt(_fields[1]));
                    break;
                case "$RJCTOK":
                    onRejected(Integer.parseInt(_fields[1]));
                    break;
                case "$RGNS":
                    onRegions(new JSONArray(_rest));
                    break;
                case "$RGNLIMIT":
                    onRegionLimit(_fields);
                    break;
                case "$REGIONCARS":
                    // The line is "$REGIONCARS;regionId;[...]", so the JSON starts after the
                    // second semicolon.
                    onRegionCars(Integer.parseInt(_fields[1]), new JSONArray(_rest.substring(_rest.indexOf(';') + 1)));
                    break;
                case "$RTS":
                    taximeter.setRates(new JSONArray(_rest));
                    // New rates can change the free waiting time, so it is read again.
                    freeWaitMinutes = taximeter.getFreeWaitMinutes();
                    break;
                case "$EXTRAS":
                    onExtras(new JSONArray(_rest));
                    break;
                case "$RESORDS":
                    setReservedOrders(orders(_rest));
                    break;
                case "$ADS":
                    // $ADS replaces every stored article, while $ADSITEM only adds or updates one.
                    database.articles.clear();
                    onArticles(new JSONArray(_rest));
                    break;
                case "$ADSITEM":
                    onArticles(new JSONArray().put(new JSONObject(_rest)));
                    break;
                case "$PROMISEDPAYMENT":
                    // Fields 1, 2 and 5 are numbers; fields 3, 4, 6 and 7 are true only when they
                    // are "1".
                    promisedPaymentsCallbacks.each(callback -> callback.onPromisedPaymentsUpdated(
                            Double.parseDouble(_fields[1]), Double.parseDouble(_fields[2]), "1".equals(_fields[3]), "1".equals(_fields[4]),
                            Double.parseDouble(_fields[5]), "1".equals(_fields[6]), "1".equals(_fields[7])));
                    break;
                case "$PAYMENTMSG":
                    promisedPaymentsCallbacks.each(callback -> callback.onPaymentMessage(_rest));
                    break;
                case "$ORDERCHECK":
                    // A line without a third field passes an empty string as the data.
                    onOrderCheck(Integer.parseInt(_fields[1]), _fields[2], _fields.length > 3 ? _fields[3] : "");
                    break;
                case "$CHANNELS":
                    onChannels(new JSONArray(_rest));
                    break;
                case "$CHATMSG":
                    database.messages.save(new ChatMessage(new JSONObject(_rest)));
                    break;
                case "$PROFILES":
                    List<Profile> _profiles = new ArrayList<>();
                    JSONArray _items = new JSONArray(_rest);
                    for (int i = 0; i < _items.length(); i++) {
                        _profiles.add(new Profile(_items.getJSONObject(i)));
                    }
                    // The list is replaced whole, so selectProfile indexes into the list from the
                    // latest $PROFILES line.
                    profiles = _profiles;
                    break;
                case "$FAVOURITES":
                    List<String> _favourites = new ArrayList<>();
                    JSONArray _names = new JSONArray(_rest);
                    for (int i = 0; i < _names.length(); i++) {
                        _favourites.add(_names.getString(i));
                    }
                    favourites = _favourites;
                    break;
                default:
                    Logger.debug(TAG, "Not handled: " + line);
            }
        } catch (JSONException | RuntimeException e) {
            Logger.info(TAG, "Bad line from the server: " + line + " (" + e + ")");
        }
    }

    private void onAnswer(String name, String payload, String errorCode) {
        // Failed requests are only logged; no listener hears of them.
        if (errorCode != null) {
            Logger.info(TAG, name + " failed: " + errorCode);
        } else if ("GETATTACHED".equals(name)) {
            try {
                setReservedOrders(orders(payload));
            } catch (JSONException e) {
                Logger.info(TAG, "Bad reserved orders: " + payload);
            }
        }
    }

    private List<Order> orders(String json) throws JSONException {
        JSONArray _items = new JSONArray(json);
        List<Order> _orders = new ArrayList<>();
        for (int i = 0; i < _items.length(); i++) {
            _orders.add(new Order(_items.getJSONObject(i)));
        }
        return _orders;
    }

    // Orders

    /** An order the server offers or changes: stored, and the active one when there is none. */
    private void onOrder(Order order) {
        synchronized (orderState) {
            database.orders.save(order.data);
            if (!hasActiveOrder()) {
                taximeter.reset();
                // No notify here, because updateOrder runs for every case below.
                setActiveOrder(order, false);
            } else if (orderState.order.getId().equals(order.getId())) {
                orderState.setOrder(order);
                orderStatus = order.getStatus();
                orderState.save();
            } else if (orderState.order.getStatus() == 4 && !followUpOrder.isActive()) {
                followUpOrder.offer(order);
            }
            // under the lock: a reject that follows must not find the order written back afterwards
            updateOrder(order);
        }
    }

    private void onConfirmed(int orderId) {
        synchronized (orderState) {
            // A confirmation for an order that is not the active one is ignored.
            if (!hasActiveOrder() || orderState.order.getId() != orderId) return;
            orderState.setStatus(OrderStatus.CONFIRMED);
            orderState.setCountdown(true);
            // The timer is in seconds and counts down: a confirmDelay of 5 minutes gives 300.
            orderState.setTimer(confirmDelay * 60);
            orderState.removable = false;
            orderState.save();
            orderStatus = OrderStatus.CONFIRMED;
        }
        // Listeners are called outside the lock.
        updateOrder(orderState.order);
    }

    private void onRejected(int orderId) {
        synchronized (orderState) {
            // The order leaves the database whether or not it is active. Only when it is the
            // active one are the state, the timer, the screen and the meter cleared as well.
            database.orders.delete(orderId);
            if (hasActiveOrder() && orderState.order.getId() == orderId) {
                orderState.clearOrder();
                orderState.cancelTimer();
                screen = 1;
                orderState.screen = 1;
                orderState.save();
                taximeter.stop(null);
            }
        }
        ordersCallbacks.each(callback -> callback.onOrdersUpdated(currentOrders()));
    }

    public boolean hasActiveOrder() {
        return orderState.order != null;
    }

    public Order getCurrentOrder() {
        return orderState.order;
    }

    /**
     * A null order is ignored, as when loadOrder finds no stored order with the id.
     */
    public void setActiveOrder(Order order, boolean notify) {
        if (order == null) return;
        synchronized (orderState) {
            orderState.setOrder(order);
            // a follow-up order taken on is the active one now, no longer a follow-up
            if (followUpOrder.isActive() && followUpOrder.getOrder().getId().equals(order.getId())) followUpOrder.offer(null);
            orderStatus = order.getStatus();
            // The rate is set before freeWaitMinutes is read, because the free time comes from the
            // rate.
            taximeter.setRate(rateOf(order));
            freeWaitMinutes = taximeter.getFreeWaitMinutes();
            screen = 2;
            orderState.screen = 2;
            orderState.save();
        }
        // Callers that notify listeners themselves pass false so listeners hear of the order once.
        if (notify) updateOrder(order);
    }

    /** The order's own rate when modified, else the current version of the rate it names, or its own copy until the rates come. */
    private Rate rateOf(Order order) {
        // For example, an order naming rate 3 without changes gets the taximeter's current rate 3
        // when the rates have arrived, and its own copy otherwise. A modified rate or no rate is
        // returned as it is.
        Rate _rate = order.getRate();
        if (_rate == null || _rate.isModified()) return _rate;
        Rate _current = taximeter.getRate(_rate.getBaseId());
        return _current != null ? _current : _rate;
    }

    public void updateOrder(Order order) {
        // Writes the order, then tells both the single-order and the order-list listeners.
        database.orders.update(order);
        orderCallbacks.each(callback -> callback.onOrderUpdated(order));
        ordersCallbacks.each(callback -> callback.onOrdersUpdated(currentOrders()));
    }

    private List<Order> currentOrders() {
        // Pending orders come first in the list, then active ones.
        List<Order> _orders = new ArrayList<>();
        for (OrderEntity _order : database.orders.getPending()) {
            _orders.add(new Order(_order));
        }
        for (OrderEntity _order : database.orders.getActive()) {
            _orders.add(new Order(_order));
        }
        return _orders;
    }

    /** Makes the stored order the active one (a reserved order taken on); isOrderLoaded tells whether it is. */
    public void loadOrder(int orderId) {
        // The id is recorded before the check, so isOrderLoaded becomes true only when the active
        // order really has that id.
        synchronized (orderState) {
            loadedOrderId = orderId;
            if (hasActiveOrder() && orderState.order.getId() == orderId) return;
            setActiveOrder(database.orders.getOrder(orderId), false);
        }
    }

    public boolean isOrderLoaded() {
        Integer _orderId = orderState.getOrderId();
        return _orderId != null && _orderId.equals(loadedOrderId);
    }

    /** Drops an order that is not over; a completed one stays in the history. */
    public void closeOrder(int orderId) {
        OrderEntity _order = database.orders.find(orderId);
        // Only orders that are not final are deleted, but the list listeners are told in every
        // case.
        if (_order != null && !OrderStatus.isFinal(_order.status)) {
            database.orders.delete(orderId);
        }
        ordersCallbacks.each(callback -> callback.onOrdersUpdated(currentOrders()));
    }

    public void onOrderStarted(Order order) {
        screen = 3;
        orderState.screen = 3;
        statusCallbacks.each(callback -> callback.onOrderAccepted(order, System.currentTimeMillis()));
    }

    public void setStatus(int status) {
        changeStatus(status, true);
    }

    /**
     * The status is set even with no active order. The database is written only when there is one,
     * and listeners are told only when notify is true, outside the lock.
     */
    public void changeStatus(int status, boolean notify) {
        Order _order;
        synchronized (orderState) {
            orderStatus = status;
            orderState.setStatus(status);
            _order = orderState.order;
            if (_order == null) return;
            database.orders.update(_order);
        }
        if (!notify) return;
        orderCallbacks.each(callback -> callback.onOrderStatusChanged(_order.getId(), status));
        statusCallbacks.each(callback -> callback.onOrderUpdated(_order, status, System.currentTimeMillis()));
    }

    /** The order's price before the ride: what its rate takes at the least. */
    public void calculate(Order order) {
        // An amount already set is kept. Otherwise it becomes the larger of the boarding price and
        // the minimum: a boarding of 100 and a minimum of 150 give 150.
        Rate _rate = rateOf(order);
        if (order.getAmount() == null && _rate != null) {
            order.setAmount(_rate.boarding.max(_rate.minimum));
        }
    }

    public void recalculate(Order order, boolean notify) {
        // The amount is cleared first so that calculate recomputes it from the current rate.
        order.setAmount(null);
        calculate(order);
        if (notify) {
            updateOrder(order);
        } else {
            database.orders.update(order);
        }
    }

    public void refreshState() {
        // Puts the screen back to 1 when no order is active, then repeats the current connection
        // state to the status listeners.
        if (!hasActiveOrder()) screen = 1;
        statusCallbacks.each(callback -> callback.onStageChanged(connectionState));
    }

    public void setReservedOrders(List<Order> orders) {
        // Each order is marked reserved before it is saved, and the listeners get the same marked
        // list.
        for (Order _order : orders) {
            _order.setReserved(true);
            database.orders.save(_order.data);
        }
        ordersCallbacks.each(callback -> callback.onOrdersLoaded(orders));
    }

    public void setFreeOrders(List<Order> orders) {
        List<FreeOrder> _free = new ArrayList<>();
        for (Order _order : orders) {
            // Free orders are stored too, so a later loadOrder can find them.
            database.orders.save(_order.data);
            _free.add(new FreeOrder(_order));
        }
        ordersCallbacks.each(callback -> callback.onFreeOrdersLoaded(_free));
    }

    /** Orders waiting in the queue besides the active one. */
    public int getQueueCount() {
        int _count = 0;
        for (OrderEntity _order : database.orders.getPending()) {
            // With no active order, getOrderId() is null, the comparison is never equal and every
            // pending order is counted.
            if (!_order.getId().equals(orderState.getOrderId())) _count++;
        }
        return _count;
    }

    /** Seconds left on the order's timer. */
    public int getProgress() {
        // Reads the orderState timer directly, without the lock.
        return orderState.timer;
    }

    public PendingOrder findPendingOrder(int orderId) {
        for (OrderEntity _order : database.orders.getPending()) {
            if (_order.getId() == orderId) return new PendingOrder(new Order(_order));
        }
        return null;
    }

    public PendingOrder getPendingOrder() {
        for (OrderEntity _order : database.orders.getPending()) {
            // The first pending order that is not the active one, or null when there is none.
            if (!_order.getId().equals(orderState.getOrderId())) return new PendingOrder(new Order(_order));
        }
        return null;
    }

    // What the server sends besides orders

    private void onRegions(JSONArray items) throws JSONException {
        // A LinkedHashMap keeps the regions in the server's order. A missing name, car count or
        // order count becomes "" or 0, but a missing id throws.
        Map<Integer, RegionInfo> _regions = new LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject _item = items.getJSONObject(i);
            _regions.put(_item.getInt("id"), new RegionInfo(_item.optString("name"), _item.optInt("cars"), _item.optInt("orders")));
        }
        regions = _regions;
        // Listeners get the regions as the binder presents them, built from the map just set.
        regionsCallbacks.each(callback -> callback.updateRegions(binder.getRegions()));
    }

    private void onRegionLimit(String[] fields) {
        // A line with fewer than three fields or an empty region id clears the limit.
        if (fields.length < 3 || fields[1].isEmpty()) {
            limitRegionId = null;
            regionsCallbacks.each(SkatRegionsCallback::onRegionsCleared);
            return;
        }
        limitValue = Integer.parseInt(fields[2]);
        limitRegionId = Integer.parseInt(fields[1]);
        regionsCallbacks.each(callback -> callback.onRegionLimitChanged(limitRegionId, limitValue));
    }

    private void onRegionCars(int regionId, JSONArray cars) throws JSONException {
        List<String> _cars = new ArrayList<>();
        for (int i = 0; i < cars.length(); i++) {
            // Each car is turned into text, whether it came as a number or a string.
            _cars.add(cars.get(i).toString());
        }
        regionCarsCallbacks.each(callback -> callback.onRegionCarsLoaded(regionId, _cars));
    }

    private void onExtras(JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject _item = items.getJSONObject(i);
            ExtraEntity _extra = new ExtraEntity();
            _extra.id = _item.getInt("id");
            _extra.name = _item.optString("name");
            // The price is kept as text, "0" when absent; rateId is null when the item has none.
            _extra.price = _item.optString("price", "0");
            _extra.rateId = _item.has("rateId") ? _item.getInt("rateId") : null;
            _extra.isDefault = _item.optBoolean("isDefault");
            _extra.drivers = _item.optString("drivers");
            database.extras.save(_extra);
        }
    }

    private void onArticles(JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject _item = items.getJSONObject(i);
            ArticleEntity _article = new ArticleEntity();
            _article.id = _item.getInt("id");
            _article.name = _item.optString("name");
            _article.text = _item.optString("text");
            database.articles.save(_article);
        }
        List<Article> _articles = new ArrayList<>();
        // After saving, the listeners get every stored article, not only the ones in this line.
        for (ArticleEntity _article : database.articles.getAll()) {
            _articles.add(new Article(_article));
        }
        articlesCallbacks.each(callback -> callback.onArticles(_articles));
    }

    private void onChannels(JSONArray items) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject _item = items.getJSONObject(i);
            ChatChannelEntity _channel = new ChatChannelEntity();
            _channel.id = _item.getInt("id");
            _channel.name = _item.optString("name");
            _channel.type = _item.optString("type");
            // Channels are only stored; no listener is told here.
            database.channels.save(_channel);
        }
    }

    /** The answer to $ORDERCHECK: "0" is a receipt made, anything else an error. */
    private void onOrderCheck(int orderId, String status, String data) {
        // The volatile field is read once, so a concurrent change cannot make the null check and
        // the call use different listeners.
        SkatServiceInterface _listener = orderCheckListener;
        if (_listener != null) _listener.cancelPendingCallbacks(true);
        // A status of "0" goes to onFiscalError with the data, using the taximeter's receipt when
        // the data is empty. Any other status goes to onFiscalReceipt with the taximeter's
        // receipt.
        fiscalCallbacks.each(callback -> {
            if ("0".equals(status)) {
                callback.onFiscalError(orderId, data, TextUtil.isEmpty(data) ? taximeter.getReceipt(true) : data);
            } else {
                callback.onFiscalReceipt(orderId, status, taximeter.getReceipt(true));
            }
        });
    }

    public List<GlobalExtra> getGlobalExtras() {
        List<GlobalExtra> _extras = new ArrayList<>();
        for (ExtraEntity _extra : database.extras.getAll()) {
            _extras.add(new GlobalExtra(_extra));
        }
        return _extras;
    }

    public GlobalExtra getGlobalExtra(int id) {
        ExtraEntity _extra = database.extras.find(id);
        return _extra != null ? new GlobalExtra(_extra) : null;
    }

    public List<Profile> getProfiles() {
        return profiles;
    }

    public void selectProfile(int position) {
        // The position indexes the list from the latest $PROFILES line, and user is set locally
        // before the server replies.
        Profile _profile = profiles.get(position);
        user = _profile;
        send("$SETPROFILE;" + _profile.getId());
    }

    public void reloadProfile() {
        send("$GETPROFILES");
    }

    // Location

    public boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void setDistanceFilter(int meters) {
        // The filter is saved, then the old registration is removed so there is only one. Updates
        // come at most once a second and at least the given meters apart.
        preferences.edit().putInt("distance_filter", meters).apply();
        locationManager.removeUpdates(this);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, meters, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // Without the location permission or the GPS provider, the service runs without
            // location updates.
            Logger.info(TAG, "No location updates: " + e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        taximeter.onLocation(location);
        // A fix without a bearing passes -1.
        locationCallbacks.each(callback -> callback.onLocationChanged(location.getLatitude(), location.getLongitude(),
                location.getSpeed(), location.hasBearing() ? location.getBearing() : -1, location.getAccuracy()));
    }

    public void sendLocation() {
        // The field is read once so that all four values come from one fix. Locale.ENGLISH gives a
        // dot as the decimal separator, and longitude goes before latitude.
        Location _location = location;
        send(String.format(Locale.ENGLISH, "$LOC;%f;%f;%f;%f", _location.getLongitude(), _location.getLatitude(), _location.getSpeed(), _location.getBearing()));
    }

    // The rest

    public void stopAlerts() {
        alerts.stop();
    }

    /** Tells the status listeners, and shows it while notifications are on. */
    public void showMessage(int type, String text) {
        statusCallbacks.each(callback -> callback.onMessageReceived(text, type));
        // Listeners are always told; the toast shows only while the "notifications" setting is on,
        // which is its default.
        if (preferences.getBoolean("notifications", true)) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    public void setNotifications(boolean enable) {
        preferences.edit().putBoolean("notifications", enable).apply();
    }

    /** Opens a navigator to where the active order goes next: its pick-up, then its destination. */
    public void startNavigation() {
        Order _order = getCurrentOrder();
        if (_order == null) return;
        // An order whose status is below 3 leads to its pick-up, otherwise to its destination.
        Place _place = _order.getStatus() < 3 ? _order.getFrom() : _order.getTo();
        if (_place == null) return;
        // The geo URI with a query lets any map app search for the place's formatted text.
        // NEW_TASK is needed to start an activity from a service.
        Intent _intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(_place.format(this))));
        _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(_intent);
        } catch (ActivityNotFoundException e) {
            Logger.info(TAG, "No navigator: " + e);
        }
    }

    /** Ends the shift: logs out and closes the connection. */
    public void stopSession() {
        // $LOGOUT goes out before the credentials are cleared and the connection is closed through
        // clients.
        send("$LOGOUT");
        credentialsSet = false;
        connection.setCredentials(null, null);
        clients.closeAll();
    }
}
