/*
 * Tracks the single active order together with its status, screen, removable flag, rate id and a
 * one-second timer, and keeps them in the "order_state" preferences. The constructor restores them
 * when an order id was saved and that order is still in the database, moving the timer on by the
 * time passed since saving. The timer runs on the main looper: each tick counts up, or down in
 * countdown mode. A countdown that reaches zero while the order is at status 3 asks the service
 * for status 11.
 */
package su.zenlebex.client494_Bizon.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import db.OrderEntity;
import orders.OrderStatus;
import su.zenlebex.client494_Bizon.model.Order;

/**
 * The active order with its status, screen and timer. save() keeps them, so that they are there
 * again when the service is created anew.
 */
public class OrderState {
    private final SkatService service;
    private final SharedPreferences store;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted to the main looper, so onTick and the fields it changes run on the main thread.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    public Order order;
    public Order lastOrder;
    public int screen = 1;
    public boolean removable = true;
    int status;
    boolean countdown;
    int timer;
    Integer rateId;

    OrderState(SkatService service) {
        this.service = service;
        store = service.getSharedPreferences("order_state", Context.MODE_PRIVATE);
        if (store.contains("order_id")) {
            // A saved id whose order is no longer in the database leaves order null, and the early
            // return below then keeps every other field at its default.
            order = service.database.orders.getOrder(store.getInt("order_id", 0));
        }
        if (order == null) return;
        // Falls back to the order's own status when no status was saved.
        status = store.getInt("status", order.getStatus());
        screen = store.getInt("screen", 1);
        removable = store.getBoolean("removable", true);
        countdown = store.getBoolean("countdown", false);
        rateId = store.contains("rate_id") ? store.getInt("rate_id", 0) : null;
        int _timer = store.getInt("timer", 0);
        if (_timer > 0) {
            // the timer went on while the service was away
            int _passed = (int) Math.max(0, (SystemClock.elapsedRealtime() - store.getLong("saved_at", 0)) / 1000);
            setTimer(countdown ? Math.max(_timer - _passed, 0) : _timer + _passed);
        }
    }

    public synchronized void save() {
        SharedPreferences.Editor _editor = store.edit();
        if (order == null) {
            // Clearing every key when there is no order makes the constructor restore nothing next
            // time.
            _editor.clear();
        } else {
            service.database.orders.update(order);
            _editor.putInt("order_id", order.getId())
                    .putInt("status", status)
                    .putInt("screen", screen)
                    .putBoolean("removable", removable)
                    .putBoolean("countdown", countdown)
                    .putInt("timer", timer)
                    .putLong("saved_at", SystemClock.elapsedRealtime());
            // The constructor tells a null rateId by the absence of this key.
            if (rateId != null) _editor.putInt("rate_id", rateId);
        }
        _editor.apply();
    }

    public void setOrder(Order order) {
        this.order = order;
        // status is copied from the order, while screen and the timer are left unchanged.
        status = order.getStatus();
        removable = true;
    }

    public void clearOrder() {
        // The order being cleared is kept as lastOrder; with no order, lastOrder keeps its
        // previous value.
        if (order != null) lastOrder = order;
        order = null;
        status = 0;
        rateId = null;
        store.edit().clear().apply();
    }

    /** Ends the order: stored as completed, it is no longer active or pending. */
    public void finishOrder() {
        cancelTimer();
        // An order already in a final status keeps that status and is not written again.
        if (order != null && !OrderStatus.isFinal(order.getStatus())) {
            setStatus(OrderStatus.COMPLETED);
            service.database.orders.update(order);
        }
        clearOrder();
        screen = 1;
        // Resets both this object's screen and the service's screen to 1.
        service.screen = 1;
    }

    public Integer getOrderId() {
        return order != null ? order.getId() : null;
    }

    public void setStatus(int status) {
        this.status = status;
        if (order != null) order.setStatus(status);
    }

    public void setRateId(Integer rateId) {
        this.rateId = rateId;
    }

    public void setCountdown(boolean countdown) {
        this.countdown = countdown;
    }

    public void setTimer(int seconds) {
        // Removing the pending tick first keeps a single tick chain running, so repeated calls do
        // not make the timer run faster.
        handler.removeCallbacks(tick);
        timer = seconds;
        handler.postDelayed(tick, 1000L);
    }

    public void startTimer(int seconds, boolean countdown) {
        setCountdown(countdown);
        setTimer(seconds);
    }

    public void cancelTimer() {
        handler.removeCallbacks(tick);
        timer = 0;
    }

    /** New orders that the driver has not looked at yet. */
    public int getUnreadCount() {
        // Counts over every pending order in the database, not just the active one.
        int _count = 0;
        for (OrderEntity _order : service.database.orders.getPending()) {
            if (_order.isNew) _count++;
        }
        return _count;
    }

    private void onTick() {
        if (!countdown) {
            // Counting up never stops by itself; only cancelTimer or a new setTimer ends it.
            timer++;
        } else if (--timer <= 0) {
            timer = 0;
            // free waiting is over and the client has not come out: paid waiting may begin
            if (order != null && order.getStatus() == 3) service.setStatus(11);
            return;
        }
        handler.postDelayed(tick, 1000L);
    }
}
