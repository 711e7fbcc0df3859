/*
 * Runs the fare meter for one order. Each mode switch adds the time since the last switch to the
 * counter of the mode being left, and locations add metres only while riding. compute turns the
 * counters into an itemised fare using the current rate and the order's extras. Rates are kept as
 * JSON in the service preferences under "rates" and reloaded from there. Every method except
 * getReport is synchronized, so one lock guards all the state.
 */
package su.zenlebex.client494_Bizon.taxometr;

import android.location.Location;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client494_Bizon.model.Order;
import su.zenlebex.client494_Bizon.model.OrderExtra;
import su.zenlebex.client494_Bizon.model.Rate;
import su.zenlebex.client494_Bizon.service.SkatService;
import util.Logger;

/**
 * Fare = max(boarding (or the initial fare given to stop) + km * perKm + riding minutes * perMinute
 * + waiting minutes * waitPerMinute, minimum) + the extras' prices.
 * Free waiting (before the ride) and paid waiting both count as waiting; up to freeWait minutes of the
 * free waiting that the meter counted are not charged. Paused time is parking time.
 */
public class Taximeter {
    private static final String TAG = "Taximeter";

    private enum Mode {
        STOPPED("stopped"), FREE_WAITING("free waiting"), WAITING("waiting"), RIDING("riding"), PAUSED("paused");

        final String text;

        Mode(String text) {
            this.text = text;
        }
    }

    public List<String> rateNames;
    private final SkatService service;
    private List<Rate> rates = new ArrayList<>();
    private Rate rate;
    private Order order;
    private List<OrderExtra> extras = new ArrayList<>();
    private Mode mode = Mode.STOPPED;
    /**
     * since is the elapsedRealtime of the last settle; the four counters hold milliseconds.
     */
    private long since, rideMs, waitMs, freeWaitMs, parkingMs;
    private double distance;
    private Location lastLocation;
    /**
     * When set by stop, this replaces the rate's boarding charge.
     */
    private Double initialFare;

    public Taximeter(SkatService service) {
        this.service = service;
        reload();
    }

    public synchronized void start(Order order, boolean waiting, boolean notify) {
        Logger.debug(TAG, "start order " + order.getId() + (waiting ? ", waiting" : ", riding"));
        this.order = order;
        // A null extras list becomes empty, so compute always has a list to walk.
        applyExtras(order.getExtras() != null ? order.getExtras() : new ArrayList<>());
        order.setPaused(false);
        // Counters are not zeroed here, so starting again with the same order keeps adding to the
        // time already counted.
        switchTo(waiting ? Mode.WAITING : Mode.RIDING);
    }

    public synchronized TaxometrResult stop(Double initialFare) {
        switchTo(Mode.STOPPED);
        // compute settles again, but in STOPPED the elapsed time goes to no counter.
        this.initialFare = initialFare;
        return compute();
    }

    public synchronized void reset() {
        mode = Mode.STOPPED;
        rideMs = waitMs = freeWaitMs = parkingMs = 0;
        distance = 0;
        initialFare = null;
        order = null;
        extras = new ArrayList<>();
    }

    public synchronized void pause() {
        // Pausing from STOPPED or FREE_WAITING does nothing.
        if (mode != Mode.RIDING && mode != Mode.WAITING) return;
        switchTo(Mode.PAUSED);
        if (order != null) order.setPaused(true);
    }

    public synchronized void resume(Order order, boolean waiting) {
        if (order != null) {
            // Going through start re-applies the order's extras and clears its paused flag.
            start(order, waiting, false);
        } else {
            switchTo(waiting ? Mode.WAITING : Mode.RIDING);
        }
    }

    public synchronized void startWaiting() {
        switchTo(Mode.FREE_WAITING);
    }

    public synchronized boolean isRunning() {
        return mode == Mode.RIDING || mode == Mode.WAITING || mode == Mode.PAUSED;
    }

    public synchronized void onLocation(Location location) {
        if (location == null) return;
        // lastLocation is updated in every mode, so the first metres counted after riding begins
        // run from the last fix taken before it.
        if (mode == Mode.RIDING && lastLocation != null) distance += lastLocation.distanceTo(location);
        lastLocation = location;
    }

    private void switchTo(Mode next) {
        // Settling before the switch charges the elapsed time to the mode that was running.
        settle();
        mode = next;
    }

    private void settle() {
        long _now = SystemClock.elapsedRealtime();
        // The first settle finds since at 0, but the meter starts in STOPPED, whose branch adds
        // nothing.
        long _elapsed = _now - since;
        since = _now;
        switch (mode) {
            case RIDING -> rideMs += _elapsed;
            case WAITING -> waitMs += _elapsed;
            case FREE_WAITING -> {
                waitMs += _elapsed;
                freeWaitMs += _elapsed;
            }
            case PAUSED -> parkingMs += _elapsed;
            default -> { }
        }
    }

    private TaxometrResult compute() {
        settle();
        Rate _rate = rate != null ? rate : new Rate();
        List<String> _details = new ArrayList<>();
        BigDecimal _km = BigDecimal.valueOf(distance / 1000);
        BigDecimal _rideMinutes = minutes(rideMs);
        // With freeWait 3, 5 minutes of counted free waiting and 2 paid, waitMs is 7 minutes less
        // min(5, 3), so 4 minutes are charged; the 60000L keeps the product a long.
        BigDecimal _waitMinutes = minutes(waitMs - Math.min(freeWaitMs, _rate.freeWait * 60000L));
        BigDecimal _fare = charge(_details, "Boarding",
                initialFare != null ? BigDecimal.valueOf(initialFare) : _rate.boarding);
        _fare = _fare.add(charge(_details, "Distance " + _km.setScale(2, RoundingMode.HALF_UP) + " km",
                _km.multiply(_rate.perKm)));
        _fare = _fare.add(charge(_details, "Riding " + _rideMinutes.setScale(1, RoundingMode.HALF_UP) + " min",
                _rideMinutes.multiply(_rate.perMinute)));
        _fare = _fare.add(charge(_details, "Waiting " + _waitMinutes.setScale(1, RoundingMode.HALF_UP) + " min",
                _waitMinutes.multiply(_rate.waitPerMinute)));
        // If the items sum to 80.00 against a minimum of 100, an "Up to minimum" line adds 20.00;
        // extras come after, so the total can pass the minimum.
        if (_fare.compareTo(_rate.minimum) < 0) {
            _fare = _fare.add(charge(_details, "Up to minimum " + _rate.minimum.toPlainString(),
                    _rate.minimum.subtract(_fare)));
        }
        for (OrderExtra _extra : extras) {
            _fare = _fare.add(charge(_details, "Extra " + _extra.getName(), _extra.getPrice()));
        }
        return new TaxometrResult(_fare, _details);
    }

    private static BigDecimal minutes(long ms) {
        // Six decimal places, so 90000 ms gives 1.500000 minutes.
        return BigDecimal.valueOf(ms).divide(BigDecimal.valueOf(60000), 6, RoundingMode.HALF_UP);
    }

    private static BigDecimal charge(List<String> details, String label, BigDecimal amount) {
        // Each item is rounded to cents before it is summed, and a zero item adds no detail line.
        BigDecimal _amount = amount.setScale(2, RoundingMode.HALF_UP);
        if (_amount.signum() != 0) details.add(label + ": " + _amount.toPlainString());
        return _amount;
    }

    public synchronized void setRates(JSONArray rates) {
        // apply writes to disk later, but the in-memory preferences already hold the new value
        // that reload reads.
        service.preferences.edit().putString("rates", rates.toString()).apply();
        reload();
    }

    public synchronized void reload() {
        String _json = service.preferences.getString("rates", null);
        List<Rate> _rates = new ArrayList<>();
        List<String> _names = null;
        if (_json != null) {
            _names = new ArrayList<>();
            try {
                JSONArray _array = new JSONArray(_json);
                for (int i = 0; i < _array.length(); i++) {
                    Rate _rate = new Rate(_array.getJSONObject(i));
                    _rates.add(_rate);
                    _names.add(_rate.getName());
                }
            } catch (JSONException e) {
                // The rates parsed before the bad entry are kept, and so are their names.
                Logger.debug(TAG, "Bad saved rates: " + e.getMessage());
            }
        }
        rates = _rates;
        // rateNames stays null when nothing is saved, unlike the empty list that a saved empty
        // array gives.
        rateNames = _names;
        // If indexOf (by the Rate's equals) finds the current rate, the fresh object replaces it.
        // If not, a rate that was already set stays, and with none set the first rate that is not
        // hidden becomes current.
        int _index = rate != null ? rates.indexOf(rate) : -1;
        if (_index >= 0) {
            rate = rates.get(_index);
        } else if (rate == null) {
            for (Rate _rate : rates) {
                if (_rate.isHidden()) continue;
                rate = _rate;
                break;
            }
        }
    }

    public synchronized List<Rate> getRates() {
        return rates;
    }

    public synchronized Rate getRate(int id) {
        for (Rate _rate : rates) {
            if (_rate.getId() == id) return _rate;
        }
        return null;
    }

    /** A null rate (an unknown id) leaves the current rate in place. */
    public synchronized void setRate(Rate rate) {
        if (rate == null) {
            Logger.debug(TAG, "No such rate, keeping " + getRateId());
            return;
        }
        this.rate = rate;
    }

    public synchronized void selectRate(int id) {
        setRate(getRate(id));
    }

    public synchronized Rate getCurrentRate() {
        return rate;
    }

    public synchronized Integer getRateId() {
        return rate != null ? rate.getId() : null;
    }

    public synchronized int getFreeWaitMinutes() {
        return rate != null ? rate.freeWait : 0;
    }

    public synchronized int getTaxId() {
        return rate != null ? rate.taxId : 0;
    }

    public synchronized BigDecimal getAmount() {
        return compute().getTotal();
    }

    public synchronized Order getOrder() {
        return order;
    }

    public synchronized List<OrderExtra> applyExtras(List<OrderExtra> extras) {
        for (OrderExtra _extra : extras) {
            // An extra that has only a rate id gets that rate from the loaded list, or null for an
            // unknown id.
            if (_extra.getRate() == null && _extra.getRateId() != null) _extra.setRate(getRate(_extra.getRateId()));
        }
        // The copy keeps later changes to the caller's list out of the fare; the caller's own list
        // is returned.
        this.extras = new ArrayList<>(extras);
        return extras;
    }

    public synchronized int getParkingTime() {
        // Settling first counts the running mode's time up to now.
        settle();
        return (int) (parkingMs / 1000);
    }

    public synchronized int getWaitTime() {
        settle();
        return (int) (waitMs / 1000);
    }

    public synchronized int getDistance() {
        return (int) Math.round(distance);
    }

    /** The details as one field of a server line: joined by '|', without ';' or line breaks. */
    public String getReport(List<String> details) {
        if (details == null) return "";
        List<String> _lines = new ArrayList<>();
        for (String _line : details) {
            // Separators become spaces, so "a|b;c" becomes "a b c".
            _lines.add(_line.replaceAll("[|;\r\n]", " "));
        }
        return String.join("|", _lines);
    }

    public synchronized String getReceipt(boolean shortForm) {
        TaxometrResult _result = compute();
        String _total = "Total: " + _result.getTotal().toPlainString();
        // The short form is only the total line, rounded up to whole units.
        if (shortForm) return _total;
        List<String> _lines = new ArrayList<>(_result.details);
        _lines.add(_total);
        return String.join("\n", _lines);
    }

    public synchronized String getStatusText() {
        return mode.text;
    }
}
