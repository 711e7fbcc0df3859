/*
 * Exposes a running SkatService to client screens over a binder interface. Most calls either read
 * service state, send a text command to the server, or change the shared active order, taximeter
 * and persisted order state. Commands are "$"-prefixed, ";"-separated lines, and numbers in them
 * are formatted with an English or US locale so decimals use a dot. Most calls that change the
 * active order hold the service.orderState lock, so the order, the taximeter and the saved state
 * change together. Listener calls work on the service's callback lists, and broadcasts call
 * begin() before the loop and finish() after it. Several flows choose between a legacy command and
 * an acknowledged request, depending on the features and request types the server supports.
 */
package su.zenlebex.client494_Bizon.service;

import android.location.Location;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.github.zafarkhaja.semver.Version;
import com.google.common.base.Joiner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import db.ArticleEntity;
import db.ChatChannelEntity;
import db.ExtraEntity;
import db.OrderEntity;
import network.ServerConnection;
import orders.OrderStatus;
import util.AckCallback;
import util.LocaleHelper;
import util.Logger;
import util.TextUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client494_Bizon.R;
import su.zenlebex.client494_Bizon.model.Article;
import su.zenlebex.client494_Bizon.model.ChatChannel;
import su.zenlebex.client494_Bizon.model.ChatMessage;
import su.zenlebex.client494_Bizon.model.GlobalExtra;
import su.zenlebex.client494_Bizon.model.Order;
import su.zenlebex.client494_Bizon.model.OrderExtra;
import su.zenlebex.client494_Bizon.model.PendingOrder;
import su.zenlebex.client494_Bizon.model.Place;
import su.zenlebex.client494_Bizon.model.Profile;
import su.zenlebex.client494_Bizon.model.Rate;
import su.zenlebex.client494_Bizon.model.Region;
import su.zenlebex.client494_Bizon.model.Server;
import su.zenlebex.client494_Bizon.taxometr.TaxometrResult;

/**
 * Binder stub and SkatServiceInterface in one object: each method runs on the caller's binder
 * thread and acts on the shared SkatService.
 */
public class SkatServiceBinder extends ISkatService.Stub implements SkatServiceInterface {

    /**
     * Every method reads or changes state through this service, so the binder holds no order data
     * of its own.
     */
    SkatService service;

    /**
     * Created without a Looper argument, so it posts to the thread that built the binder; it is
     * used only for the fiscal-check timeout, and cancelPendingCallbacks clears it.
     */
    private final Handler handler = new Handler();

    public SkatServiceBinder(SkatService service) {
        this.service = service;
    }

    /**
     * Runs 20 seconds after a legacy ORDERCHECK is sent and reports "TIMEOUT" with the local short
     * receipt to every registered fiscal callback.
     */
    private void onFiscalTimeout(int _orderId) {

        // begin() hands out the list to iterate and finish() must follow; the per-callback catch
        // makes sure one failing client cannot skip finish().
        for (FiscalCallback callback : service.fiscalCallbacks.begin()) {
            try {
                callback.onFiscalReceipt(_orderId, "TIMEOUT", service.taximeter.getReceipt(true));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        service.fiscalCallbacks.finish();
    }

    @Override
    public void removeProfileListener(ProfileListener _callback) {
        // Null is ignored; this removes the callback from the chat callback list, and any failure
        // of unregister is swallowed.
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Unregister chat callback");
        try {
            service.chatCallbacks.list.unregister(_callback);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void resumeSync() throws RemoteException {

        // The id is copied inside the lock so that the delete after the lock still has it once
        // clearOrder has dropped the order.
        Integer _orderId;
        synchronized (service.orderState) {
            // Without an active order there is nothing to reject, and no RJCT is sent.
            if (!service.hasActiveOrder()) return;
            _orderId = service.orderState.order.getId();
            // Exchange orders use the same command name with an EXCHANGEORDER prefix, for example
            // "$EXCHANGEORDERRJCT;…".
            String prefix = service.exchangeOrder ? "EXCHANGEORDER" : "";
            Logger.debug("RJCT", "Отклоняем заказ [A]");
            if (service.location != null) {
                // Longitude goes before latitude and %f prints six decimals; order 42 at longitude
                // 37.6, latitude 55.7 gives "$RJCT;42;MANUAL;37.600000;55.700000".
                sendMessage(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL;%f;%f", prefix, _orderId, service.location.getLongitude(), service.location.getLatitude()));
            } else {
                sendMessage(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL", prefix, _orderId));
            }
            service.orderState.order.setNew(false);
            // When the server advertises cmd.rjct.response, local cleanup waits for its answer;
            // otherwise the order state, timer, screen and taximeter are reset right away.
            if (!isFeatureEnabled("cmd.rjct.response")) {
                service.orderState.clearOrder();
                service.orderState.cancelTimer();
                // Screen 1 is set both on the service and on the persisted order state so that the
                // value survives save().
                service.screen = 1;
                service.orderState.screen = 1;
                service.orderState.save();
                service.taximeter.stop(null);
            }

            service.database.orders.update(service.orderState.order);
        }
        
        // The stored row is deleted outside the lock, and only when no server response is
        // expected.
        if (!isFeatureEnabled("cmd.rjct.response")) {
            service.database.orders.delete(_orderId);
        }
    }

    @Override
    public void addSessionListener(PromisedPaymentsCallback _callback) throws RemoteException {
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Register PromisedPayments callback");
        // Unregister runs first so that adding the same callback twice leaves one entry; finally
        // makes register run even if unregister throws.
        try {
            service.promisedPaymentsCallbacks.list.unregister(_callback);
        } finally {
            service.promisedPaymentsCallbacks.list.register(_callback);
        }
        // Asks the server whether promised payments are allowed, so the new listener receives a
        // current answer.
        service.send("$PROMISEDPAYMENTALLOWED");
    }

    @Override
    public void rejectOrder(int _orderId) throws RemoteException {

        long _now = new Date().getTime();
        // Client calls are limited to one per 10 seconds: with the last call at 0 ms, a call at
        // 9,999 ms is dropped and one at 10,000 ms goes through.
        if (_now - service.lastClientCallTime < 10000L) {
            Logger.debug("SkatServiceBinder", "Звоним слишком часто");
            return;
        }
        // The timestamp moves only when a call is actually sent, so dropped attempts do not extend
        // the wait.
        service.lastClientCallTime = _now;

        synchronized (service.orderState) {
            sendMessage(String.format(Locale.ENGLISH, "$CLIENTCALL;%s", _orderId));
        }
    }


    @Override
    public void disconnect() {
        // A connection state below 2 triggers a connect instead of a list request; the caller has
        // to ask again later.
        if (service.connectionState < 2) {
            service.connect();
            return;
        }
        // Servers without the rq.reservlists request get the legacy GETRESORDS2 command; the
        // others get a GETATTACHED request.
        if (!service.supportsRequest("rq.reservlists")) {
            sendMessage("$GETRESORDS2");
        } else {
            service.request("GETATTACHED", "");
        }
    }

    @Override
    public void addOrderListener(SkatRegionsCallback _callback) throws RemoteException {
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Register regions callback");
        try {
            service.regionsCallbacks.list.unregister(_callback);
        } finally {
            service.regionsCallbacks.list.register(_callback);
        }
        // The new listener at once gets either the current region limit or a cleared notice, then
        // the region list, which is null while the regions are unknown.
        if (service.limitRegionId != null) {
            _callback.onRegionLimitChanged(service.limitRegionId, service.limitValue);
        } else {
            _callback.onRegionsCleared();
        }


        _callback.updateRegions(getRegions());
    }

    @Override
    public double calculateFare(double initialFare, boolean notify, boolean amountOnly) throws RemoteException {
        Double _initialFareValue = null;
        // Zero or a negative value means no starting fare, passed to the taximeter as null.
        if (initialFare > 0) {
            _initialFareValue = initialFare;
        }
        // Stopping the taximeter produces the final result; this runs before any order check, so
        // it happens even when no order is active.
        TaxometrResult result = service.taximeter.stop(_initialFareValue);
        BigDecimal tarif = result.getTotal();

        // Voice phrases play only when notify is false; the price is announced when play_price is
        // "1" and the total is above zero, and the thanks phrase when play_thank is "1".
        if (!notify) {
            List<Integer> _voicePhrases = new ArrayList<>();
            if (service.preferences.getString("play_price", "1").equals("1") && tarif.signum() > 0) {
                _voicePhrases.add(service.sound.phrases.price());
                _voicePhrases.addAll(service.sound.phrases.amount(tarif.doubleValue()));
            }

            if (service.preferences.getString("play_thank", "1").equals("1")) {
                _voicePhrases.add(service.sound.phrases.thanks());
            }
            service.sound.playAll(_voicePhrases);
        }

        // With no active order, or when only the amount is wanted, the fare is returned without
        // touching the order.
        if (!service.hasActiveOrder() || amountOnly) {
            Logger.debug("skat", "!!! Текущий заказ пуст. делать дальше нечего");



            return tarif.doubleValue();
        }
        Order _order;

        synchronized (service.orderState) {
            _order = service.orderState.order;
            if (_order == null)
                return tarif.doubleValue();

            // The order is marked completed with the local total, while the server report below
            // uses the server total.
            _order.setNew(false);
            _order.setStatus(OrderStatus.COMPLETED);
            _order.setAmount(tarif);


            if (service.connection != null && service.location != null) {
                service.sendLocation();
            }

            BigDecimal _serverTariff = result.getServerTotal();
            String reportData;
            // A failure while building the report is recorded to Crashlytics and an empty report
            // is sent instead, so completion still goes through.
            try {
                reportData = service.taximeter.getReport(result.details);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                reportData = "";
            }
            // Orders the server knows about, meaning those not direct or already registered, are
            // reported with CMPLT and added to the local completed reports.
            if (!_order.isDirect() || _order.isRegistered()) {
                // Fields in order: id, server total in plain notation, tax id, parking time,
                // waiting time, distance, report; a total of 250.5 is sent as "250.5", never in
                // exponent form.
                sendMessage(String.format(Locale.ENGLISH, "$CMPLT;%s;%s;%d;%d;%d;%d;%s",
                        _order.getId(),
                        _serverTariff.toPlainString(),
                        service.taximeter.getTaxId(),
                        service.taximeter.getParkingTime(),
                        service.taximeter.getWaitTime(),
                        service.taximeter.getDistance(),
                        reportData));
                            service.reports.addCompleted(_order.getId().toString(),
                    _serverTariff,
                    service.taximeter.getTaxId(),
                    service.taximeter.getParkingTime(),
                    service.taximeter.getWaitTime(),
                    service.taximeter.getDistance(),
                    reportData);
            }

            // A direct order that was never registered is kept only locally, with the total stored
            // as its rate price, and it returns before the keep-active handling.
            if (_order.isDirect() && !_order.isRegistered()) {
                Logger.debug("skat", "заказ был самостоятельным и не зарегистрированным на сервере");
                _order.setLocal(true);
                _order.setTaxId(service.taximeter.getTaxId());
                _order.setParkingTime(service.taximeter.getParkingTime());
                // An existing rate object keeps its other fields and only its price is replaced;
                // otherwise a new rate carrying just the price is created.
                if (_order.hasRate()) {
                    _order.getRate().setPrice(tarif);
                } else {
                    Rate rate = new Rate();
                    rate.setPrice(tarif);
                    _order.setRate(rate);
                }
                service.orderState.save();
                service.orderState.clearOrder();
                service.updateOrder(_order);
                return tarif.doubleValue();
            }

            Logger.debug("skat", "Мониторинг самостоятельного заказа не осуществляется");

            // Keep-active orders stay current after completion; others are saved, cleared, and the
            // reserved id is dropped when a loaded order exists.
            if (!_order.isKeepActive()) {
                service.orderState.save();
                if (service.isOrderLoaded()) {
                    service.reservedOrderId = null;
                }
                service.orderState.clearOrder();
            }
            service.updateOrder(_order);
        }
        return tarif.doubleValue();
    }

    @Override
    public void deleteOrder(int delay) throws RemoteException {

        synchronized (service.orderState) {
            Order _order = service.orderState.order;
            if (_order == null) return;
            // The delay is in minutes and the countdown in seconds: a delay of 5 starts a
            // 300-second countdown.
            service.confirmDelay = delay;
            _order.setConfirmedAt(new Date());
            _order.setDelay(delay);
            service.database.orders.update(_order);
            String prefix = "";
            if (service.exchangeOrder) {
                prefix = "EXCHANGEORDER";
            }
            // Without cmd.cfrm.response the order is confirmed locally at once; with it, only the
            // CFRM command goes out and the server's answer is awaited.
            if (!isFeatureEnabled("cmd.cfrm.response")) {
                service.orderState.setStatus(OrderStatus.CONFIRMED);
                service.orderState.setCountdown(true);
                service.orderState.setTimer(delay * 60);
                // After confirmation the order state is marked not removable before it is saved.
                service.orderState.removable = false;
                service.orderState.save();
            }
            if (service.location != null) {
                // Uses Locale.US for the same dot-decimal output as the other commands, with
                // longitude before latitude.
                sendMessage(String.format(Locale.US, "$%sCFRM;%s;%d;%f;%f",
                        prefix, _order.getId(), delay, service.location.getLongitude(), service.location.getLatitude()));
            } else {
                sendMessage(String.format(Locale.US, "$%sCFRM;%s;%d",
                        prefix, _order.getId(), delay));
            }
        }
    }

    @Override
    public void addRateListener(RateListener listener) throws RemoteException {
        if (listener == null) return;
        Logger.debug("skat", "Регистрируем command callback");
        // Unlike the other listener calls, this uses the command callback list directly, and an
        // unregister failure is only printed before register runs.
        try {
            service.commandCallbacks.unregister(listener);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        service.commandCallbacks.register(listener);
    }

    @Override
    public boolean isOrderActive(int rateId) throws RemoteException {
        synchronized (service.orderState) {
            // With block_offline_taxometr set to "1", the meter refuses to start while the
            // connection state is below 2 or the service has blocked offline work, and false is
            // returned.
            if ( service.preferences.getString("block_offline_taxometr", "0").equals("1")) {
                if (service.connectionState < 2)
                    return false;
                if (service.offlineBlocked)
                    return false;
            }
            Order order;
            // An active order is metered as it is; otherwise a local offline order is built and
            // made active.
            if (service.hasActiveOrder()) {
                order = service.orderState.order;
            } else {
                order = new Order();
                // nextInt(1000) gives 0 to 999, so the id lies between -999 and 0 and is reused as
                // the original id.
                order.setId(-new Random().nextInt(1000));
                order.setOriginalId(order.getId());
                order.setOffline(true);
                order.setStarted(true);
                order.setLocal(true);
                if (service.user != null) {
                    order.setDriverId(service.user.getId());
                }


                order.setCreated(new Date());
                if (service.user != null) {
                    List<GlobalExtra> _globalExtraList = service.getGlobalExtras();
                    // Only extras marked default and available to the current driver are copied,
                    // and each is linked to its rate and global extra when those ids are set.
                    if (_globalExtraList != null && _globalExtraList.size() > 0) {
                        List<OrderExtra> _orderExtras = new ArrayList<>();
                        for (GlobalExtra _globalExtra : _globalExtraList) {
                            if (_globalExtra.isDefault() && _globalExtra.isAvailableFor(service.user.getId())) {
                                OrderExtra _orderExtra = _globalExtra.toOrderExtra();
                                if (_orderExtra.getRateId() != null &&
                                        _orderExtra.getRate() == null) {
                                    _orderExtra.setRate(service.taximeter.getRate(_orderExtra.getRateId()));
                                }
                                // Extra ids of zero or below are not looked up.
                                if (_orderExtra.getExtraId() > 0)
                                    _orderExtra.setGlobalExtra(service.getGlobalExtra(_orderExtra.getExtraId()));
                                _orderExtras.add(_orderExtra);
                            }
                        }
                        order.setExtras(_orderExtras);
                    }
                }

                service.orderState.setOrder(order);
            }

            // The meter is reset before the rate is chosen, so no values carry over from an
            // earlier trip.
            service.taximeter.reset();
            service.taximeter.setRate(service.taximeter.getRate(rateId));

            order.setRate(service.taximeter.getCurrentRate());

            if (service.preferences.getString("play_hello", "1").equals("1")) {
                service.sound.play(service.sound.phrases.hello());
            }
            order.setStarted(true);
            order.setPaused(false);
            service.database.orders.save(order.data);
            // Tells the server the chosen tariff; rate id 7 gives
            // "$DORD;{"attributes":{"tariff":{"id":7}}}".
            sendMessage("$DORD;" + String.format("{\"attributes\":{\"tariff\":{\"id\":%s}}}", service.taximeter.getRateId()));
            // The order is saved before the meter starts, and the state is saved only after the
            // status is set and the start is announced to the service.
            service.taximeter.start(order, false, true);
            service.orderState.setStatus(4);
            service.onOrderStarted(service.orderState.order);
            service.orderState.save();

            if (service.connection != null && service.location != null) {
                service.sendLocation();
            }

            return true;
        }
    }

    @Override
    public void addUpdateListener(UpdateListener listener) throws RemoteException {
        if (listener == null) return;
        Logger.debug("SkatServiceBinder", "Register articles callback");
        try {
            service.articlesCallbacks.list.unregister(listener);
        } finally {
            service.articlesCallbacks.list.register(listener);
        }

        // Articles are read from the database on a new thread so the binder call returns at once;
        // the listener is called from that thread.
        new Thread(new Runnable() {
            public void run() {
                List<Article> _list = new ArrayList<>();
                for (ArticleEntity _article : service.database.articles.getAll()) {
                    _list.add(new Article(_article));
                }

                try {
                    listener.onArticles(_list);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void requestOrder(int orderId) throws RemoteException {
        // CFRMRESORD with a trailing 0 is sent first; the local copy is then dropped from the
        // order state if it is current and deleted from the database in any case.
        sendMessage(String.format(Locale.ENGLISH, "$CFRMRESORD;%s;0", orderId));
        synchronized (service.orderState) {
            Order _order = service.orderState.order;
            if (_order != null && _order.getId() == orderId) {
                service.orderState.clearOrder();
            }
        }
        service.database.orders.delete(orderId);
    }

    @Override
    public void setRange(int orderId, int range) throws RemoteException {
        Logger.info("skat", "Привязываем заказ вдогонку");
        // Attaches the follow-up order with the given range, moves the order queue on and marks
        // the regions as requested.
        service.followUpOrder.attach(range);
        service.database.orders.next();
        service.regionsRequested = true;
    }

    @Override
    public List<Order> getPendingOrders() {
        // Each stored pending row is wrapped in an Order for the client; an empty database gives
        // an empty list.
        List<OrderEntity> _orders = service.database.orders.getPending();
        List<Order> _dto = new ArrayList<>();
        for (OrderEntity _order : _orders) {
            _dto.add(new Order(_order));
        }
        return _dto;
    }

    @Override
    public void notifyReady() throws RemoteException {
        Logger.debug("skat", "Отключаем показ предварительного заказа в сообщении");
        service.showPreorder = false;
    }

    @Override
    public Location getLastLocation() throws RemoteException {
        // Returns null whenever location is disabled, even if a last fix is cached.
        if (!service.isLocationEnabled())
            return null;
        return service.location;
    }

    @Override
    public void addTimerListener(LocationCallback _callback) throws RemoteException {
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Register extras callback");
        try {
            service.locationCallbacks.list.unregister(_callback);
        } finally {
            service.locationCallbacks.list.register(_callback);
        }
        // A newly added location listener receives the cached fix at once; a missing bearing is
        // sent as -1, and latitude comes before longitude here.
        if (service.isLocationEnabled())
            if (service.location != null)
                _callback.onLocationChanged(service.location.getLatitude(), service.location.getLongitude(), service.location.getSpeed(), service.location.hasBearing() ? service.location.getBearing() : -1, service.location.getAccuracy());

    }

    @Override
    public void connect() throws RemoteException {
        Logger.info("skat", "принят запрос на загрузку регионов тарифов");
        // The request flag is set even when offline; only while connected is GETRATEREGIONS sent
        // immediately.
        service.rateRegionsRequested = true;
        if (service.connected) {
            sendMessage("$GETRATEREGIONS");
        }
    }

    @Override
    public void refreshAll() throws RemoteException {
        Logger.info("skat", "принят запрос на загрузку тарифов");
        // Same pattern as the rate-region request: the flag records the wish and GETRTS is sent
        // only while connected.
        service.ratesRequested = true;
        if (service.connected) {
            sendMessage("$GETRTS");
        }
    }


    @Override
    public void removeAlertListener(AlertListener _callback) throws RemoteException {
        // Removes the callback from the taximeter callback list; null is ignored and unregister
        // failures are swallowed.
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Unregister taximeter callback");
        try {
            service.taximeterCallbacks.list.unregister(_callback);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void submitOrder(Order modelOrder) throws RemoteException {
        Logger.info("skat", "Устанавливаем активный заказ");
        // The second argument is passed as true, as in every other call to setActiveOrder in this
        // binder.
        service.setActiveOrder(modelOrder, true);
    }

    @Override
    public void selectRegion(int orderId) throws RemoteException {

        // Only one order can be active: starting a different id throws, and the same id simply
        // continues to startOrder.
        if (service.hasActiveOrder()) {
            if (service.orderState.order.getId() != orderId) {
                throw new RemoteException("One active order supported only");
            }
        } else {
            // With no active order, the meter is reset and the stored order is loaded and
            // activated before it is started.
            service.taximeter.reset();
            Order _order = service.database.orders.getOrder(orderId);
            service.setActiveOrder(_order, true);
        }
        startOrder();
    }

    @Override
    public void selectRate(int regionId) throws RemoteException {
        // Without a location fix both coordinates are sent as 0.
        double _latitude = 0;
        double _longitude = 0;
        if (service.location != null) {
            _longitude = service.location.getLongitude();
            _latitude = service.location.getLatitude();
        }
        // Unlike the order commands, REG sends latitude first; region 3 at 55.7, 37.6 gives
        // "$REG;3;55.700000;37.600000".
        sendMessage(String.format(Locale.ENGLISH, "$REG;%d;%f;%f", regionId, _latitude, _longitude));
    }

    @Override
    public void cancelPendingCallbacks(boolean all) {
        try {
            // A null token removes every pending post and message on this handler, including any
            // fiscal timeouts waiting to fire.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void removeOrderListener(SkatRegionsCallback _callback) throws RemoteException {
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Unregister regions callback");
        try {
            service.regionsCallbacks.list.unregister(_callback);
        } catch (Exception ignore) {
        }
    }

    //Ask taxitimes time
    @Override
    public void logout() throws RemoteException {
        Logger.info("skat", "принят запрос на загрузку времени подъезда");
        // The flag is set even offline; GETORDERTIMES goes out only while connected, and send
        // failures are ignored.
        service.orderTimesRequested = true;
        try {
            if (service.connected) {
                sendMessage("$GETORDERTIMES");
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public int[] getSelectedIds() throws RemoteException {
        // The preference holds a comma-separated id list, so "3,7" gives [3, 7]; an entry that is
        // not an integer, including one with spaces, makes parseInt throw.
        String _selectedIds = service.preferences.getString("orderTimeChoose", "");
        if (_selectedIds.isEmpty()) return new int[0]; // ничего не выбрано
        String[] _idsStrings = _selectedIds.split(",");
        int[] _idsInts = new int[_idsStrings.length];
        for (int i = 0; i < _idsStrings.length; i++) {
            _idsInts[i] = Integer.parseInt(_idsStrings[i]);
        }
        return _idsInts;
    }

    @Override
    public void setRadius(int orderId) throws RemoteException {
        // Pauses the meter only when the id is that of the active order; other ids are ignored.
        if (service.hasActiveOrder()) {
            if (service.orderState.order.getId() == orderId) {
                service.taximeter.pause();
            }
        }
    }

    @Override
    public void clearHistory() throws RemoteException {
        Logger.debug("SkatServiceBinder", "Запрос логина " + service.preferences.getBoolean("asklogin", false) + " && " + !service.credentialsSet);
        // When login must be asked for and no credentials have been set, status listeners get
        // onCancelled; the service state is refreshed in either case.
        if (service.preferences.getBoolean("asklogin", false) && !service.credentialsSet) {
            Logger.debug("SkatServiceBinder", "Запрос логина");
            for (SkatStatusCallback callback : service.statusCallbacks.begin()) {
                try {
                    callback.onCancelled();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            service.statusCallbacks.finish();
        }
        service.refreshState();
    }

    @Override
    public Order getOrderAt(int id) throws RemoteException {

        synchronized (service.orderState) {
            // The reserved id is dropped before loading, and null is returned when loading the
            // given order fails.
            service.reservedOrderId = null;
            service.loadOrder(id);
            if (!service.isOrderLoaded()) {
                return null;
            }
            Order order = service.getCurrentOrder();
            order.setNew(false);
            service.orderState.cancelTimer();
            if (service.preferences.getString("play_hello", "1").equals("1")) {
                service.sound.playNow(service.sound.phrases.hello());
            }
            if (service.location != null) {
                // Reports status 4 to the server together with the location when one is known, and
                // then also sends the location itself.
                sendMessage(String.format(Locale.ENGLISH, "$ORDST;%s;4;%f;%f", order.getId(), service.location.getLongitude(), service.location.getLatitude()));
                service.sendLocation();
            } else {
                sendMessage(String.format(Locale.ENGLISH, "$ORDST;%s;4", order.getId()));
            }

            // After the reset, a modified order rate is set as it is, while an unmodified one is
            // chosen again by its base id.
            service.taximeter.reset();
            if (order.hasRate() && !service.taximeter.isRunning()) {
                Rate _rate = order.getRate();
                if (_rate.isModified()) {
                    service.taximeter.setRate(_rate);
                } else {
                    service.taximeter.selectRate(_rate.getBaseId());
                }
            }
            // Start, status change, start notice, state save and database update all happen under
            // the lock, so a concurrent call sees either none or all of them.
            service.taximeter.start(order, false, true);
            service.setStatus(4);
            service.onOrderStarted(order);
            service.orderState.save();
            service.database.orders.update(order);
            return order;
        }
    }

    @Override
    public void refreshOrders() throws RemoteException {
        // The next queued order is activated on a reset meter; with an empty queue the service
        // only refreshes its state.
        Order order = service.database.orders.next();
        if (order != null) {
            service.taximeter.reset();
            service.setActiveOrder(order, true);
        } else {
            service.refreshState();
        }
    }

    @Override
    public List<Order> getCompletedOrders() throws RemoteException {
        // Each stored completed row is wrapped in an Order for the client.
        List<OrderEntity> _orders = service.database.orders.getCompleted();
        List<Order> _dto = new ArrayList<>();
        for (OrderEntity _order : _orders) {
            _dto.add(new Order(_order));
        }
        return _dto;
    }

    @Override
    public int getState() throws RemoteException {
        // Returns the service's current screen number.
        Logger.debug("skat", "Запрошен номер экрана " + service.screen);
        return service.screen;
    }


    @Override
    public void removeStateListener(RegionCarsCallback _callback) throws RemoteException {
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Register region cars callback");
        try {
            service.regionCarsCallbacks.list.unregister(_callback);
        } finally {
            service.regionCarsCallbacks.list.register(_callback);
        }
    }

    @Override
    public int cancelOrder(int orderId) throws RemoteException {
        synchronized (service.orderState) {
            // The active order can be closed only once its stored row has a final status;
            // otherwise the call throws and nothing is closed.
            if (service.hasActiveOrder() && service.orderState.order.getId().equals(orderId)) {
                OrderEntity _orderWrapper = service.database.orders.find(service.orderState.order.getId());
                if (_orderWrapper != null && OrderStatus.isFinal(_orderWrapper.status)) {
                    service.orderState.clearOrder();
                    service.orderState.cancelTimer();
                    service.orderState.finishOrder();
                    service.orderState.save();
                } else {
                    throw new RemoteException("Can not close active order");
                }
            }
        }
        service.closeOrder(orderId);
        // After closing, the result is the id of the order the driver should see next: a different
        // active order, else the next queued one, else 0.
        if (service.hasActiveOrder() && !service.orderState.order.getId().equals(orderId)) {
            service.sound.playSound("orderSound");
            return service.orderState.order.getId();
        }
        Order result = service.database.orders.next();
        if (result != null) {
            // A queued order is activated only when nothing is active, and orderSound plays
            // whenever a non-zero id is returned.
            if (!service.hasActiveOrder()) {
                service.taximeter.reset();
                service.setActiveOrder(result, true);
            }
            service.sound.playSound("orderSound");
            return result.getId();
        }
        return 0;
    }


    @Override
    public void pauseSync() throws RemoteException {
        Logger.debug("skat", "Отклоняем заказ вдогонку");
        // Rejects the follow-up order only while one is active.
        if (service.followUpOrder.isActive()) service.followUpOrder.reject();
    }

    @Override
    public void acceptOrder(int orderId) throws RemoteException {
        Order _order = null;
        if (service.hasActiveOrder()) {
            _order = service.orderState.order;
        }
        // An active order with a different id makes the call return without doing anything.
        if (_order != null) {
            if (!_order.getId().equals(orderId)) return;
        }
        if (_order == null) {
            _order = service.database.orders.getOrder(orderId);
            if (_order == null) return;
        }
        // Assigned orders go through getOrderByRef, which loads the order and reports arrival;
        // other orders are activated if needed and then stopService sends ONPLACE.
        if (_order.isAssigned()) {
            getOrderByRef(orderId);
        } else {
            if (!service.hasActiveOrder()) { // если нет активного заказа
                service.taximeter.reset();
                service.setActiveOrder(_order, true);
            }
            stopService();
        }
    }

    @Override
    public void syncOrders() throws RemoteException {
        Logger.info("skat", "принят запрос на загрузку шаблонов сообщений");
        // The templates flag is set even offline; GETSMSTMPLTS goes out only while connected.
        service.templatesRequested = true;
        if (service.connected) {
            sendMessage("$GETSMSTMPLTS");
        }
    }

    @Override
    public List<Order> getActiveOrders() throws RemoteException {
        // Each stored active row is wrapped in an Order for the client.
        List<OrderEntity> _orders = service.database.orders.getActive();
        List<Order> _dto = new ArrayList<>();
        for (OrderEntity _order : _orders) {
            _dto.add(new Order(_order));
        }
        return _dto;
    }


    @Override
    public void removeTimerListener(LocationCallback _callback) throws RemoteException {
        if (_callback == null) return;
        // Removes the callback from the location callback list; null is ignored and unregister
        // failures are swallowed.
        Logger.debug("SkatServiceBinder", "Unregister extras callback");
        try {
            service.locationCallbacks.list.unregister(_callback);
        } catch (Exception ignore) {
        }
    }

    @Override
    public List<Region> getRegions() {
        // Null means the regions have not been loaded yet, while an empty map gives an empty list.
        if (service.regions == null) {
            return null;
        }
        List<Region> _dto = new ArrayList<>(service.regions.size());
        for (Map.Entry<Integer, RegionInfo> entry : service.regions.entrySet()) {
            RegionInfo _value = entry.getValue();
            Region result = new Region();
            result.id = entry.getKey();
            result.name = _value.getName();
            result.carCount = _value.getCarCount();
            result.orderCount = _value.getOrderCount();
            // Every region is returned unselected; selection is not kept here.
            result.selected = false;
            _dto.add(result);
        }
        return _dto;
    }


    @Override
    public List<ChatMessage> getChatMessages(ChatChannel channel) {
        // Channels of type "global" are read with the global query and all other types by channel.
        if ("global".equals(channel.getType())) {
            return service.database.messages.getGlobal(channel);
        } else {
            return service.database.messages.getByChannel(channel);
        }
    }

    @Override
    public void leaveChannel(ChatChannel channel) {

        // Leaving runs on a new thread, so the call returns before the chat service finishes and
        // reports no result.
        new Thread(new Runnable() {
            public void run() {
                service.chat.leaveChannel(channel);
            }
        }).start();

    }

    @Override
    public String getUserName() throws RemoteException {
        // Result format is "from;to;note". An empty string comes back when there is no order or no
        // pickup place, and a null note prints as the text null.
        Order o = service.orderState.order;
        if (o == null) return "";
        Logger.debug("skat", "Текущий заказ: " + o.getId());
        Place from = o.getFrom();
        if (from == null) return "";
        Place to = o.getTo();
        String _to = "";

        if (to != null) {
            // Null parts are skipped: street "Main" with house "12" gives "Main, 12", and a null
            // house gives "Main".
            _to = Joiner.on(", ").skipNulls().join(to.getStreet(), to.getHouse());
        }

        return String.format("%s;%s;%s", from.format(service), _to, o.getNote());
    }

    @Override
    public Order getOrderById(int orderId) throws RemoteException {

        // The taximeter's live order is preferred when its status is not final and its id matches,
        // so the running amounts are returned.
        Order order = service.taximeter.getOrder();
        if (order != null && !OrderStatus.isFinal(order.getStatus())) {
            if (order.getId() != null && order.getId() == orderId) {
                return order;
            }
        }

        order = service.database.orders.getOrder(orderId);
        if (order == null) return null;

        // Stored orders are recalculated, and a running meter overwrites the amount when the
        // stored order is the active one.
        service.calculate(order);

        if (service.taximeter.isRunning() && service.orderState.order.getId().equals(order.getId())) {
            order.setAmount(service.taximeter.getAmount());
        }

        return order;
    }

    @Override
    public void clearCache() throws RemoteException {
        Logger.info("skat", "принят запрос на загрузку районов");
        // GETRGNS is sent without checking the connected flag; sendMessage drops it only when no
        // connection object exists.
        service.regionsRequested = true;
        sendMessage("$GETRGNS");
    }

    @Override
    public void addMessageListener(OrderCallback _callback) throws RemoteException {
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Register order callback");
        // Adds the callback to the order callback list, removing any earlier copy first so it is
        // registered once.
        try {
            service.orderCallbacks.list.unregister(_callback);
        } finally {
            service.orderCallbacks.list.register(_callback);
        }
    }


    @Override
    public void removeChatListener(SkatStatusCallback _callback) throws RemoteException {
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Unregister status callback");
        try {
            // Removes the callback from the status callback list; null is ignored and unregister
            // failures are swallowed.
            service.statusCallbacks.list.unregister(_callback);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void sendMessage(final ChatChannel channel, final ChatMessage message, final boolean isNotification) {

        // Chat sending runs on a new thread; failures there do not reach the caller.
        new Thread(new Runnable() {
            public void run() {
                service.chat.sendMessage(channel, message, isNotification);
            }
        }).start();

    }

    @Override
    public void setLimit(final int orderId) {
        // Legacy servers get a plain RESORD followed by disconnect(), which, when connected, asks
        // again for the reserved order list.
        if (!service.supportsRequest("rq.reservlists")) {
            service.send("$RESORD;" + orderId);
            disconnect();
        } else {
            // Newer servers reply to an id-tagged RESORD; the callback runs later, so the order is
            // read again from the database.
            service.connection.sendWithId("RESORD", orderId, new AckCallback() {
                @Override
                public void onResult(String _payload, String _errorCode, List<String> _ackData) {
                    Order o = service.database.orders.getOrder(orderId); // читаем заново объект заказа
                    // An order deleted while the reply was pending is skipped.
                    if (o == null) return; // заказ уже удалён
                    // An empty error code counts as success and sets status 51; any error code
                    // sets 95, and the change is pushed through updateOrder.
                    if (TextUtil.isEmpty(_errorCode)) { // успех
                        o.setStatus(51);
                    } else { // ошибка
                        o.setStatus(95);
                    }
                    service.updateOrder(o);
                }
            });
        }
    }


    @Override
    public void setKeepAlive(boolean isBusy) throws RemoteException {
        Logger.debug("skat", "Запрашиваем смену статуса busy=" + isBusy);
        // Busy sends state 3 and free sends state 0.
        if (isBusy) {
            sendMessage("$SETBUSYSTATE;3");
        } else {
            sendMessage("$SETBUSYSTATE;0");
        }
    }


    @Override
    public void removeSessionListener(PromisedPaymentsCallback _callback) {
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Unregister articles callback");
        try {
            service.promisedPaymentsCallbacks.list.unregister(_callback);
        } catch (Exception ignore) {
        }
    }

    @Override
    public Order getCurrentOrder() {

        // A running meter overwrites the amount on the returned order with the live amount.
        Order o = service.getCurrentOrder();
        if (service.taximeter.isRunning() && o != null) {
            o.setAmount(service.taximeter.getAmount());
        }
        return o;
    }


    @Override
    public void addConnectionListener(FiscalCallback _callback) throws RemoteException {
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Register fiscal callback");
        // Adds the callback to the fiscal callback list, removing any earlier copy first so it is
        // registered once.
        try {
            service.fiscalCallbacks.list.unregister(_callback);
        } finally {
            service.fiscalCallbacks.list.register(_callback);
        }
    }

    @Override
    public void sync() {
        // Legacy servers get GETRESORDS2, and the reserved list is emptied locally at once.
        if (!service.supportsRequest("rq.reservlists")) {
            sendMessage("$GETRESORDS2");
            service.setReservedOrders(new ArrayList<>());
        } else {
            // With a connection state below 2 the free list is simply set empty and no request is
            // sent.
            if ( service.connectionState < 2) service.setFreeOrders(new ArrayList<>());
            else
                service.connection.sendRequest("GETFREERES", "", new AckCallback() {
                    @Override
                    public void onResult(String _payload, String _errorCode, List<String> _ackData) {
                        List<Order> _result = new ArrayList<>();
                        try {
                            // A null payload or malformed item stops parsing; orders parsed before
                            // the failure are still published, so a bad third item leaves two
                            // orders.
                            JSONArray items = new JSONArray(_payload);
                            JSONObject orderJson;
                            Order _order;
                            for (int i = 0; i < items.length(); i++) {
                                orderJson = items.getJSONObject(i);
                                _order = new Order(orderJson);
                                // Each free order is marked free-reserved and reserved, then
                                // calculated, before it is added.
                                _order.setStatus(OrderStatus.FREE_RESERVED);
                                _order.setReserved(true);
                                service.calculate(_order);
                                _result.add(_order);
                            }
                        } catch (JSONException | NullPointerException e) {

                        }
                        service.setFreeOrders(_result);
                    }
                });

        }
    }

    @Override
    public void removeMessageListener(OrderCallback _callback) throws RemoteException {
        // Removes the callback from the order callback list; null is ignored and unregister
        // failures are swallowed.
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Unregister order callback");
        try {
            service.orderCallbacks.list.unregister(_callback);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void setNotifyEnabled(final int orderId, boolean cash) {

        // All fiscal listeners are told the check for this order has started before any request
        // goes out.
        for (FiscalCallback callback : service.fiscalCallbacks.begin()) {
            try {
                callback.onFiscalStatus(orderId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        service.fiscalCallbacks.finish();

        // Servers without rq.ordercheck get a plain ORDERCHECK line, and this binder becomes the
        // service's order-check listener.
        if (!service.supportsRequest("rq.ordercheck")) {
            service.orderCheckListener = this;
            // The last field is "0" for cash and "1" otherwise, so order 12 paid in cash gives
            // "$ORDERCHECK;12;0".
            service.send(String.format(Locale.ENGLISH, "$ORDERCHECK;%d;%s", orderId, cash ? "0" : "1"));
            // report a timeout if no answer arrives in time
            handler.postDelayed(
                    () -> onFiscalTimeout(orderId)
                    , 20000L);
        } else {
            // Newer servers get a JSON request such as {"orderId":12,"isNoncash":false}.
            JSONObject data = new JSONObject();
            try {
                data.put("orderId", orderId);
                data.put("isNoncash", !cash);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            service.requestJson("ORDERCHECK", data, new AckCallback() {
                @Override
                public void onResult(String result, String errorCode, List<String> ackData) {
                    for (FiscalCallback callback : service.fiscalCallbacks.begin()) {
                        try {
                            // A null error code means a reply payload: its printCheckData HTML is
                            // read, and an empty value is replaced by the local short receipt.
                            if ( errorCode == null ) {
                                String _html = new JSONObject(result).getString("printCheckData");
                                if ( TextUtil.isEmpty(_html)) {
                                    _html = service.taximeter.getReceipt(true);
                                }
                                callback.onFiscalError(orderId, result, _html);
                            }
                            else {
                                // When an error code is present, it is passed on with the local
                                // short receipt.
                                callback.onFiscalReceipt(orderId, errorCode, service.taximeter.getReceipt(true));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    service.fiscalCallbacks.finish();
                }
            });
        }
    }


    @Override
    public void addStateListener(RegionCarsCallback _callback) throws RemoteException {
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Unregister region cars callback");
        try {
            service.regionCarsCallbacks.list.unregister(_callback);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void saveCredentials(String login, String password) throws RemoteException {
        // Only the login is logged, not the password.
        Logger.debug("skat", "Устанавливаем логин и пароль: " + login);
        // The flag is set before login so that clearHistory stops asking for credentials; login
        // runs even when no connection exists yet to hold them.
        service.credentialsSet = true;
        ServerConnection connection = service.connection;
        if (connection != null) {
            connection.setCredentials(login, password);
        }
        service.login();
    }

    @Override
    public void stopService() throws RemoteException {
        synchronized (service.orderState) {
            // Without an active order no ONPLACE is sent and no timer starts.
            if (!service.hasActiveOrder()) return;
            if (service.location != null) {
                sendMessage(String.format(Locale.ENGLISH, "$ONPLACE;%s;%f;%f", service.orderState.order.getId(), service.location.getLongitude(), service.location.getLatitude()));
            } else {
                sendMessage(String.format(Locale.ENGLISH, "$ONPLACE;%s", service.orderState.order.getId()));
            }
            service.setStatus(3);
            // The free-wait timer counts seconds, so 3 free minutes start a 180-second timer.
            service.orderState.startTimer(service.freeWaitMinutes * 60, true);
            service.orderState.save();
        }
    }

    @Override
    public List<Article> getArticles() {
        List<Article> list = new ArrayList<>();
        List<ArticleEntity> articles = service.database.articles.getAll();
        // A null article list from the database gives an empty list.
        if (articles == null) return list;
        for (ArticleEntity _article : articles) {
            list.add(new Article(_article));
        }
        return list;
    }

    @Override
    public void updateProfile(String _order, String _text) throws RemoteException {
        // Entries are separated by a line break, so ("15","hi") on an empty log gives "15 > hi",
        // and then ("16","ok") adds "\n16 > ok".
        if (service.smsLog.length() != 0) {
            service.smsLog += "\n" + _order + " > " + _text;
        } else {
            service.smsLog += _order + " > " + _text;
        }
        // The same pair is also sent on the "SMS" channel when a connection exists.
        sendPing("SMS", new String[]{_order, _text});
    }

    @Override
    public ChatChannel openChannel(String channelName) {
        // Returns null when no channel with that name is stored.
        ChatChannelEntity c = service.database.channels.find(channelName);
        if (c == null)
            return null;
        else
            return new ChatChannel(c);
    }

    @Override
    public void setVolume(int orderId) {
        synchronized (service.orderState) {
            String prefix = "";
            if (service.exchangeOrder) {
                prefix = "EXCHANGEORDER";
            }
            Logger.debug("RJCT", "Отклоняем заказ [B]");
            // A matching follow-up order is rejected through the follow-up handler alone, and no
            // RJCT command is sent.
            if (service.followUpOrder.isActive() && service.followUpOrder.getOrder().getId().equals(orderId)) {
                service.followUpOrder.reject();
                return;
            }

            if (service.location != null) {
                sendMessage(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL;%f;%f", prefix, orderId, service.location.getLongitude(), service.location.getLatitude()));
            } else {
                sendMessage(String.format(Locale.ENGLISH, "$%sRJCT;%s;MANUAL", prefix, orderId));
            }
            // Orders other than the current one are only marked as not new in the database; the
            // current one is handled like the active-order rejection.
            if (service.orderState.getOrderId() == null || orderId != service.orderState.getOrderId()) {
                Order _order = service.database.orders.getOrder(orderId);
                if (_order != null) {
                    _order.setNew(false);
                    service.database.orders.update(_order);
                }
            } else {
                service.orderState.order.setNew(false);
                if (!isFeatureEnabled("cmd.rjct.response")) {
                    service.orderState.clearOrder();
                    service.orderState.cancelTimer();
                    service.screen = 1;
                    service.orderState.screen = 1;
                    service.orderState.save();
                    service.taximeter.stop(null);
                }

                service.database.orders.update(service.orderState.order);
            }
            // Without cmd.rjct.response the stored row is deleted whether or not the order was the
            // current one.
            if (!isFeatureEnabled("cmd.rjct.response")) {
                service.database.orders.delete(orderId);
            }
        }
    }

    @Override
    public void addAlertListener(AlertListener _callback) throws RemoteException {
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Register taximeter callback");
        try {
            // Adds the callback to the taximeter callback list, removing any earlier copy first so
            // it is registered once.
            service.taximeterCallbacks.list.unregister(_callback);
        } finally {
            service.taximeterCallbacks.list.register(_callback);
        }
    }

    @Override
    public void removeConnectionListener(FiscalCallback _callback) throws RemoteException {
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Unregister fiscal callback");
        try {
            // Removes the callback from the fiscal callback list; null is ignored and unregister
            // failures are swallowed.
            service.fiscalCallbacks.list.unregister(_callback);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void addChatListener(SkatStatusCallback _callback) {
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Register status callback");
        try {
            // Adds the callback to the status callback list, removing any earlier copy first so it
            // is registered once.
            service.statusCallbacks.list.unregister(_callback);
        } finally {
            service.statusCallbacks.list.register(_callback);
        }
        // The status snapshot is gathered on a new thread, because it reads the database, and then
        // delivered to the new listener from that thread.
        new Thread(new Runnable() {
            public void run() {

                int _state = service.getQueueCount();
                int _progress = service.getProgress();

                int _size = service.database.orders.getCompleted().size();
                Order o = service.database.orders.next();
                String _from = null;

                if (o != null) {
                    // The pickup address of the next queued order is sent only when it is not the
                    // active order; otherwise _from stays null.
                    if (!o.getId().equals(service.orderState.getOrderId())) {
                        Place _fromPlace = o.getFrom();
                        if (_fromPlace != null) {
                            _from = _fromPlace.format(service);
                        }
                    }
                }

                try {
                    _callback.onStageChanged(service.connectionState);
                    _callback.onConnectionChanged(service.isLocationEnabled(), 0, 0);
                    _callback.onTimedOut(service.timeout);

                    _callback.onErrorReported(service.lastError);
                    // The queue-non-empty flag comes from the queue count, so a count of 0 sends
                    // false.
                    _callback.onProgressChanged(_progress, _size, _state > 0, _from);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public List<String> getFavouriteNames() throws RemoteException {
        // The taximeter's rate name list is returned as it is, and null means the rates have not
        // been loaded.
        List<String> _favs = service.taximeter.rateNames;
        if (_favs == null) {
            Logger.info("SKAT", "Тарифы не загружены");
            return null;
        }

        return _favs;
    }


    @Override
    public void addProfileListener(ProfileListener _callback) {
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Register chat callback");
        try {
            // Adds the callback to the chat callback list, removing any earlier copy first so it
            // is registered once.
            service.chatCallbacks.list.unregister(_callback);
        } finally {
            service.chatCallbacks.list.register(_callback);
        }
    }

    @Override
    public int getPriority(int orderId) throws RemoteException {
        synchronized (service.orderState) {
            // With the noncash.ordpay feature the payment is reported as ORDPAY, otherwise as
            // status 100 through ORDST, and it is recorded as paid either way.
            if (isFeatureEnabled("noncash.ordpay")) {
                sendMessage(String.format(Locale.ENGLISH, "$ORDPAY;%s", orderId));
            } else {
                sendMessage(String.format(Locale.ENGLISH, "$ORDST;%s;100", orderId));
            }
            service.reports.addPaid(String.valueOf(orderId));
            if (service.hasActiveOrder() && orderId == service.orderState.order.getId()) {
                // For the active order this closes it through cancelOrder while still inside the
                // lock; Java monitors are reentrant, so the nested lock does not block.
                return cancelOrder(orderId);
            }
        }
        return 0;
    }

    @Override
    public void setSortOrder(int orderId) throws RemoteException {
        // если это текущий заказ, пытаемся рассчитать его. Если это другой заказ, то обновляем его в списке.
        if (service.orderState.order != null && service.orderState.order.getId() == orderId) {
            // The current order goes through full fare calculation, with no starting fare and
            // voice phrases played; any other stored order is only recalculated.
            calculateFare(0, false, false);
        } else {
            Order order = service.database.orders.getOrder(orderId);
            if (order != null) {
                service.recalculate(order, false);
            }
        }
    }


    @Override
    public boolean hasLogin(String version) {
        // Both strings are semantic versions: a required "2.5.0" against server "2.6.1" gives
        // true, and a malformed string makes Version.parse throw.
        Version _required = Version.parse(version);
        return service.serverVersion.isHigherThanOrEquivalentTo(_required);
    }

    @Override
    public void setOrderStatus(int state) throws RemoteException {
        synchronized (service.orderState) {
            if (!service.hasActiveOrder()) {
                return;
            }
            Order o = service.orderState.order;
            // Direct orders with a negative id are not reported to the server and stay active.
            if (o.isDirect() && o.getId() < 0) {
                Logger.debug("skat", "Заказ прямой, еще не имеет идентификатора, не отправляем CMPLT");
                return;
            }
            // A state of 5 for order 42 sends "$CMPLT;42;5"; keep-active orders then stay current,
            // and others are finished and saved.
            sendMessage(String.format(Locale.ENGLISH, "$CMPLT;%s;%d", o.getId(), state));
            if (service.orderState.order.isKeepActive()) return;
            service.orderState.finishOrder();
            service.orderState.save();
        }
    }

    @Override
    public List<Rate> getRates() throws RemoteException {
        List<Rate> _rates = new ArrayList<>();
        // Hidden rates are left out of the list.
        for (Rate rate : service.taximeter.getRates()) {
            if (rate.isHidden()) continue;
            _rates.add(rate);
        }
        Order _currentOrder = getCurrentOrder();
        if (_currentOrder != null) {
            Rate _orderRate = _currentOrder.getRate();
            // When the order uses a modified rate, its base rate is added if missing, so the
            // client can show the rate the change started from.
            if (_orderRate != null && _orderRate.isModified() && !_rates.contains(_orderRate.getBase())) {
                _rates.add(_orderRate.getBase());
            }
        }
        return _rates;
    }

    @Override
    public void stopTracking() throws RemoteException {
        synchronized (service.orderState) {

            if (!service.hasActiveOrder()) return;

            Logger.debug("skat", "Клиент не выходит. Заказ: " + service.orderState.order.getId() + " status: " + service.orderStatus);

            // Waiting starts only when the service status is 11 and the meter is not already
            // running; every other case returns without changes.
            if (service.orderStatus == null) return;
            if (service.taximeter.isRunning()) {
                Logger.debug("skat", "Таксометр уже запущен, игнорируем");
                return;
            }

            if (service.orderStatus != 11) return;
            Logger.debug("skat", "Запускаем режим ожидания");
            service.orderState.order.setNew(false);
            // Status 7 is set on both the service and the order before the order row is saved.
            service.setStatus(7);
            service.orderState.order.setStatus(7);
            service.database.orders.save(service.orderState.order.data);
            if (service.connection != null) {
                sendMessage(String.format(Locale.ENGLISH, "$ORDST;%s;%s", service.orderState.order.getId(), service.orderStatus));
            }
            service.orderState.removable = false;
            service.orderState.save();
            // The second argument is true here, unlike the regular trip starts, which pass false.
            service.taximeter.start(service.orderState.order, true, true);
            service.onOrderStarted(service.orderState.order);
        }
    }

    @Override
    public void flushQueue() throws RemoteException {
        Logger.debug("skat", "orderSyncRequest");

        // Under the old protocol (new_resord_protocol "0") with no reserved id, the first entry of
        // the completed list becomes the reserved order.
        if (service.preferences.getString("new_resord_protocol", "0").equals("0") && service.reservedOrderId == null) {
            List<OrderEntity> _slotList = service.database.orders.getCompleted();
            service.reservedOrderId = _slotList.size() > 0 ? _slotList.get(0).getId() : null;
        }
        if (service.reservedOrderId != null) {
            // The reserved order, if still stored, is pushed to clients through updateOrder before
            // the active order is synced.
            OrderEntity _reservedOrder = service.database.orders.find(service.reservedOrderId);
            if (_reservedOrder != null) {
                Order _order = new Order(_reservedOrder);
                service.updateOrder(_order);
            }
        }

        synchronized (service.orderState) {
            Order _order = service.orderState.order;
            Logger.debug("skat", "Запрос синхронизации заказа с activity");
            if (_order == null) {
                Logger.debug("skat", "Активного заказа нет, синхронизацию не выполняем");
                return;
            } else {
                if (_order.isSynced()) {
                    Logger.debug("skat", "Сихронизируем заказ с активити. Номер " + service.orderState.order.getId());
                }
            }

            Logger.debug("skat", "Детали отправлены, анализируем тариф");

            service.orderState.save();
            // Free-wait minutes are refreshed from the taximeter's current rate, and a missing
            // order rate is filled from the meter.
            service.freeWaitMinutes = service.taximeter.getFreeWaitMinutes();
            if (!_order.hasRate()) _order.setRate(service.taximeter.getCurrentRate());
            service.updateOrder(_order);
        }
    }

    @Override
    public void addLocationListener(OrdersCallback _callback) throws RemoteException {
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Register orders callback");
        try {
            // Adds the callback to the orders callback list, removing any earlier copy first so it
            // is registered once.
            service.ordersCallbacks.list.unregister(_callback);
        } finally {
            service.ordersCallbacks.list.register(_callback);
        }
    }

    @Override
    public void setSilent(boolean value) {
        // Running alerts are stopped first; the silent flag then applies to both the alert handler
        // and the player.
        service.stopAlerts();
        service.alerts.setSilent(value);
        service.player.setSilent(value);
    }

    @Override
    public void reconnect() throws RemoteException {
        if (service.location == null) {
            // Without a fix the alert goes out with 0;0 coordinates; otherwise longitude comes
            // before latitude.
            sendMessage("$ALERT;0;0");
        } else {
            sendMessage(String.format(Locale.ENGLISH, "$ALERT;%f;%f", service.location.getLongitude(), service.location.getLatitude()));
        }
    }

    @Override
    public void setStatus(int rateId) throws RemoteException {
        synchronized (service.orderState) {
            if (!service.hasActiveOrder()) return;
            service.orderState.order.setNew(false);
            // The rate id kept in the order state is read back from the taximeter after the
            // change, not taken from the argument.
            service.taximeter.setRate(service.taximeter.getRate(rateId));
            service.orderState.setRateId(service.taximeter.getRateId());
            service.orderState.save();
            // Rate id 2 on order 42 sends "$CHRATE;42;2"; the order row is updated after the state
            // is saved.
            sendMessage(String.format(Locale.ENGLISH, "$CHRATE;%s;%s", service.orderState.order.getId(), service.taximeter.getRateId()));
            service.database.orders.update(service.orderState.order);
        }
    }

    @Override
    public void removeUpdateListener(UpdateListener _callback) throws RemoteException {
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Unregister articles callback");
        try {
            // Removes the callback from the article callback list; null is ignored and unregister
            // failures are swallowed.
            service.articlesCallbacks.list.unregister(_callback);
        } catch (Exception ignore) {
        }
    }

    @Override
    public List<OrderExtra> attachExtras(List<OrderExtra> extras) throws RemoteException {
        Order _order = service.orderState.order;
        if (_order == null) {
            return null;
        }
        Logger.debug("skat", "Текущий заказ: " + _order.getId());
        // Each extra is linked to its stored definition and rate; extras whose id is not stored
        // stay in the list without that link.
        for (OrderExtra _extra : extras) {
            int _id = _extra.getExtraId();
            ExtraEntity _sourceEntry = service.database.extras.find(_id);
            if (_sourceEntry == null) {
                continue;
            }
            _extra.setGlobalExtra(new GlobalExtra(_sourceEntry));
            Integer _rateId = _sourceEntry.rateId;
            if (_rateId == null) continue;
            Rate _rate = service.taximeter.getRate(_rateId);
            if (_rate == null) continue;
            _extra.setRate(_rate);
        }

        if (service.taximeter.isRunning() && service.orderState.order.getId().equals(_order.getId())) {
            // While the meter runs for this order, the extras pass through the taximeter and the
            // list it returns is stored, so the returned list can differ from the input.
            _order.setExtras(service.taximeter.applyExtras(extras));
        } else {
            _order.setExtras(extras);
        }

        JSONArray json = new JSONArray();
        for (OrderExtra _extra : extras) {
            json.put(_extra.toJson());
        }
        // SETEXTRAS carries a JSON array of every given extra and is sent only for orders already
        // synced with the server.
        if (_order.isSynced())
            sendMessage(String.format(Locale.ENGLISH, "$SETEXTRAS;%s;%s", _order.getId(), json.toString()));
        service.updateOrder(_order);
        return _order.getExtras();
    }

    @Override
    public void removeLocationListener(OrdersCallback _callback) throws RemoteException {
        if (_callback == null) return;
        Logger.debug("SkatServiceBinder", "Unregister orders callback");
        try {
            // Removes the callback from the orders callback list; null is ignored and unregister
            // failures are swallowed.
            service.ordersCallbacks.list.unregister(_callback);
        } catch (Exception ignore) {
        }
    }

    @Override
    public Order getOrderByRef(int orderRef) throws RemoteException {
        Integer orderId;
        Order order;
        synchronized (service.orderState) {
            // The reserved id is dropped before loading, and null is returned when the order
            // cannot be loaded.
            service.reservedOrderId = null;
            service.loadOrder(orderRef);
            if (!service.isOrderLoaded()) return null;
            order = getCurrentOrder();
            orderId = order.getId();
            order.setNew(false);
            order.setStatus(3);
            service.orderState.save();
            // The free-wait timer uses the taximeter's minutes times 60, and the meter is reset
            // into waiting mode.
            service.orderState.startTimer(service.taximeter.getFreeWaitMinutes() * 60, true);
            service.taximeter.reset();
            service.taximeter.startWaiting();
            service.orderState.save();
            service.database.orders.update(order);
        }
        // ONPLACE is sent after the lock is released, using the id copied inside it.
        if (service.location != null) {
            sendMessage(String.format(Locale.ENGLISH, "$ONPLACE;%s;%f;%f", orderId, service.location.getLongitude(), service.location.getLatitude()));
        } else {
            sendMessage(String.format(Locale.ENGLISH, "$ONPLACE;%s", orderId));
        }

        return order;
    }

    @Override
    public void setPriority(int orderId) {
        Order order = service.getCurrentOrder();
        // A next order can be requested only with no current order or with the current one at
        // status 4; otherwise message 100 with a resource text is shown and nothing is sent.
        if (order != null && order.getStatus() != 4) {
            service.showMessage(100, service.getString(R.string.next_order_only_on_process));
            return;
        }
        service.send("$FORD;" + orderId);
    }

    @Override
    public Article getArticleByName(String name) {
        ArticleEntity _article = service.database.articles.findByName(name);
        if (_article != null) {
            return new Article(_article);
        } else {
            return null;
        }
    }


    @Override
    public void startOrder() throws RemoteException {
        synchronized (service.orderState) {
            if (!service.hasActiveOrder()) return;

            // The greeting plays only when play_hello is "1".
            if (service.preferences.getString("play_hello", "1").equals("1")) {
                service.sound.play(service.sound.phrases.hello());
            }

            service.orderState.save();
            service.orderState.cancelTimer();


            // The meter resumes the active order rather than restarting it, and its timer is
            // cancelled before this.
            service.taximeter.resume(service.orderState.order, false);
            service.changeStatus(4, true);

            service.onOrderStarted(service.orderState.order);

            // Status and location are sent only when a connection object exists; the status value
            // is read from the service after changeStatus.
            if (service.connection != null) {
                if (service.location != null) {
                    sendMessage(String.format(Locale.ENGLISH, "$ORDST;%s;%s;%f;%f", service.orderState.order.getId(), service.orderStatus, service.location.getLongitude(), service.location.getLatitude()));
                } else {
                    sendMessage(String.format(Locale.ENGLISH, "$ORDST;%s;%s", service.orderState.order.getId(), service.orderStatus));
                }
                if (service.location != null) {
                    service.sendLocation();
                }
            }
        }
    }

    @Override
    public Article getArticleById(int _id) {
        // The local copy is returned at once, possibly null, while ADSITEM always asks the server
        // for this item.
        ArticleEntity _article = service.database.articles.findById(_id);
        Article article = null;
        if (_article != null) {
            article = new Article(_article);
        }
        service.send(String.format("$ADSITEM;%s", _id));
        return article;
    }

    @Override
    public List<Profile> getProfiles() {
        return service.getProfiles();
    }

    @Override
    public boolean isFeatureEnabled(String feature) {
        // Checks the set of feature names the service holds; the rejection, confirmation and
        // payment flows above branch on it.
        return service.features.contains(feature);
    }

    @Override
    public void setTimeout(int orderId) throws RemoteException {
        // Same command as requestOrder but with a trailing 1, and nothing is changed locally.
        sendMessage(String.format(Locale.ENGLISH, "$CFRMRESORD;%d;1", orderId));
    }

    @Override
    public void setDistance(int distance) {
        service.setDistanceFilter(distance);
    }

    @Override
    public void setLanguage(String name) {
        LocaleHelper.setLocale(name);
    }

    @Override
    public void saveArticle(Article article) {
        service.database.articles.save(article.data);
    }

    @Override
    public int getUnreadCount() throws RemoteException {
        return service.orderState.getUnreadCount();
    }

    @Override
    public void clearAlerts() {
        service.database.articles.clear();
    }

    @Override
    public void removeRateListener(RateListener listener) {
        // Passes the listener straight to unregister, with no null check and no catch.
        service.commandCallbacks.unregister(listener);
    }

    @Override
    public void refreshProfile() {
        service.reloadProfile();
    }

    @Override
    public void selectOrder(int orderId) throws RemoteException {
        // Sets the reserved order id that flushQueue reads and several start flows clear.
        service.reservedOrderId = orderId;
    }

    @Override
    public List<String> getFavourites() {
        return service.favourites;
    }

    @Override
    public void sendToRecipientsMessage(String _message, int _code, long _intervalMs) {
        // Hands the message, code and interval in milliseconds to the service scheduler.
        service.scheduler.schedule(_message, _code, _intervalMs);
    }

    @Override
    public void startNavigation() {
        service.startNavigation();
    }

    @Override
    public void resetSession() throws RemoteException {
        sendMessage("$ADSLIST");
    }

    @Override
    public void checkUpdates() throws RemoteException {
        service.checkUpdates = false;
    }

    @Override
    public String signRequest(String uri, String method) throws RemoteException {
        return service.request(uri, method);
    }

    @Override
    public void selectProfile(final int _position) {
        service.selectProfile(_position);
    }

    @Override
    public long scheduleTask(String action, int interval, ResultReceiver receiver) {
        // Returns the scheduler's value for the scheduled action; the receiver is handed to the
        // scheduler.
        return service.scheduler.scheduleForResult(action, interval, receiver);
    }

    @Override
    public String getToken() throws RemoteException {
        // Returns the accumulated log built by updateProfile.
        return service.smsLog;
    }

    @Override
    public void cancelAll(int _orderId) {
        // Asks the server for the status of the given order.
        sendMessage("$GETORDSTATUS;" + _orderId);
    }

    @Deprecated
    @Override
    public void syncOrdersLegacy() throws RemoteException {
        // do nothing
    }

    @Override
    public void stopSession() {
        service.stopSession();
    }

    @Override
    public void resetRates() throws RemoteException {
        // Clears the reserved order id.
        service.reservedOrderId = null;
    }

    @Override
    public boolean isSearching() {
        // Reads the service's atomic searching flag, which setAutoMode writes.
        return service.searching.get();
    }

    @Override
    public double convertAmount(double initialFare, boolean notify) throws RemoteException {
        // Full fare calculation, including order completion, never the amount-only path.
        return calculateFare(initialFare, notify, false);
    }

    @Override
    public int getNetworkState() throws RemoteException {
        return service.connectionState;
    }

    @Override
    public void sendPing(String namespace, String[] args) {
        // Nothing is sent when the namespace is null or no connection exists.
        if (namespace != null && service.connection != null)
            service.connection.emit(namespace, args);
    }

    @Override
    public Server getServer() throws RemoteException {
        return service.connection.getServer();
    }

    @Override
    public List<GlobalExtra> getGlobalExtras() {
        return service.getGlobalExtras();
    }

    @Override
    public void clearCacheAlerts() throws RemoteException {
        service.stopAlerts();
    }

    @Override
    public void setAutoMode(boolean isEnabled) {
        service.searching.set(isEnabled);
    }

    @Override
    public void setTariff(int articleId) {
        service.database.articles.delete(articleId);
    }

    @Override
    public void startService() throws RemoteException {
        service.taximeter.reload();
    }

    @Override
    public List<String> getServerNames() throws RemoteException {
        return service.connection.getServerNames();
    }

    @Override
    public int getAppVersion() {
        // Returns the service queue count.
        return service.getQueueCount();
    }

    @Override
    public String getUserNameLegacy() throws RemoteException {
        return service.taximeter.getStatusText();
    }

    @Override
    public boolean isConnected() {
        return service.connected;
    }

    @Override
    public void sendMessage(String line) {
        // Most commands in this binder go through here, so all of them are dropped silently when
        // the line is null or no connection exists.
        if (line != null && service.connection != null)
            service.connection.send(line);
    }

    @Override
    public boolean isLoggedIn() {
        return service.isLoggedIn();
    }

    @Override
    public void resetCache() throws RemoteException {
        // Clears every stored order row.
        service.database.orders.clear();
    }

    @Override
    public Order getLastOrder() {
        // Returns the order that the order state keeps as its last one.
        return service.orderState.lastOrder;
    }

    @Override
    public void setNotifications(boolean enable) throws RemoteException {
        service.setNotifications(enable);
    }

    @Override
    public void setNotificationsLegacy(int status) throws RemoteException {
        // do nothing
    }

    @Deprecated
    @Override
    public void restoreSession() throws RemoteException {
        // do nothing
    }

    @Override
    public void resetRatesLegacy() throws RemoteException {
        // Pauses the taximeter whether or not an order is active.
        service.taximeter.pause();
    }

    @Override
    public int getVersion() {
        // Returns the service progress value.
        return service.getProgress();
    }

    @Override
    public PendingOrder getPendingById(int orderId) {
        return service.findPendingOrder(orderId);
    }

    @Override
    public String getSummary(boolean shortForm) throws RemoteException {
        // Receipt text from the taximeter; true asks for the short form, as the fiscal paths use.
        return service.taximeter.getReceipt(shortForm);
    }

    @Override
    public void startServiceLegacy() throws RemoteException {
        sendMessage("$GETADS");
    }

    @Override
    public void disconnectAll() {
        // Closes all of the service's client connections.
        service.clients.closeAll();
    }

    @Override
    public String getLabel(int value) {
        return service.taximeter.getReceipt(true);
    }

    @Override
    public PendingOrder getPendingOrder() {
        return service.getPendingOrder();
    }

    @Override
    public void setSlot(int content) {
        // Sends the integer in a CARLS command, for example "$CARLS;2".
        service.send(String.format(Locale.ENGLISH, "$CARLS;%d", content));
    }
}
