/*
 * Drives the fare meter through the binder while the test server pushes rates, orders and extras
 * and records what the app sends back. The main looper's clock is moved with pass() and GPS fixes
 * are fed through the shadow LocationManager, so the times and distances charged are exact. The
 * Pool shadow records which sound resources play, so spoken fares can be checked clip by clip.
 * Most tests call up() first so the server holds the connection before it pushes.
 */
package su.zenlebex.client494_Bizon.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseIntArray;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import su.zenlebex.client494_Bizon.R;
import su.zenlebex.client494_Bizon.model.GpsSatellite;
import su.zenlebex.client494_Bizon.model.Order;
import su.zenlebex.client494_Bizon.model.OrderExtra;

/** The fare meter, rates, extras, location and sound, run through the binder. */
@Config(shadows = TaximeterTest.Pool.class)
public class TaximeterTest extends ServiceTestBase {
    /**
     * City rate. Most fares below are built from it, for example boarding 50 plus 20 per km, 2 per
     * riding minute and 5 per waiting minute after 2 free minutes, with a floor of 60.
     */
    static final String CITY = "{'id':1,'name':'City','boarding':50,'perKm':20,'perMinute':2,'waitPerMinute':5,'freeWait':2,'minimum':60,'taxId':3}";
    /**
     * Staff is hidden and comes last, so seeing rate 6 means the whole list has been loaded.
     */
    static final String RTS = "$RTS;[" + CITY + ",{'id':2,'name':'Night','boarding':80,'price':25,'taxId':4},{'id':6,'name':'Staff','hidden':true}]";
    static final String ORDER = "{'id':5,'status':2,'rate':{'id':1}}";

    /** Records the clips every SoundPool plays, in order. */
    @Implements(SoundPool.class)
    public static class Pool extends ShadowSoundPool {
        /**
         * Static and shared by every pool and test, so a test clears it before it counts clips.
         */
        static final List<Integer> played = new ArrayList<>();
        /**
         * Maps each sample id handed out by load back to its raw resource id, so plays can be
         * checked against R.raw names.
         */
        final SparseIntArray res = new SparseIntArray();

        @Implementation
        protected int load(Context c, int id, int p) {
            int s = super.load(c, id, p);
            res.put(s, id);
            return s;
        }

        @Implementation
        protected int _play(int s, float l, float r, int p, int loop, float rate) {
            played.add(res.get(s));
            return super._play(s, l, r, p, loop, rate);
        }
    }

    /**
     * Lets JSON be written with single quotes; any apostrophe inside a value would be turned into
     * a double quote too.
     */
    static String j(String s) {
        return s.replace('\'', '"');
    }

    static void pass(int s) {
        // Moves the main looper's clock forward by s seconds and runs every task that falls due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    LocationManager lm() {
        return (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
    }

    static Location loc(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Stamped with the current Robolectric clock, so each fix carries the time advanced by
        // pass().
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    void give(Location l) {
        shadowOf(lm()).simulateLocation(l);
        // Runs the queued delivery of the fix to the service before the test goes on.
        idle();
    }

    /** Started, and the stand-in has taken the connection (so that it can push). */
    void up() throws Exception {
        start(LOGIN);
        // The server's await returns only once it has read this line, which shows it has a
        // connected client to push to.
        binder.sendMessage("$UP");
        received("$UP");
    }

    void rates() {
        server.push(j(RTS));
        // Waits for hidden rate 6, the last entry, so every rate is loaded.
        waitUntil(() -> service.taximeter.getRate(6) != null);
    }

    void offer(String order) {
        server.push(j("$ORDER;" + order));
        waitUntil(() -> service.hasActiveOrder());
    }

    /** Offers the order at (0, 0) and starts its ride; 1 min later the car is 1113 m east. */
    void ride(String order) throws Exception {
        give(loc(0, 0));
        offer(order);
        binder.getOrderAt(5);
        pass(60);
        // At the equator 0.01 degrees of longitude is about 1113 m, which is charged as 1.11 km.
        give(loc(0, 0.01));
    }

    @Test
    public void theMeterCountsDistanceAndRidingTimeButNotAPause() throws Exception {
        up();
        rates();
        ride(ORDER);
        assertEquals("$ORDST;5;4;0.000000;0.000000", received("$ORDST"));
        binder.setRadius(5);
        // The fix after this 120 s is another 1113 m, but the total stays 75, so neither that
        // distance nor those two minutes are charged.
        pass(120);
        give(loc(0, 0.02));
        assertEquals("paused", binder.getUserNameLegacy());
        assertEquals(120, service.taximeter.getParkingTime());
        assertEquals("75", binder.getCurrentOrder().getAmount().toPlainString());
        // 50 + 1.11 km × 20 = 22.26 + 1 min × 2 = 2.00 gives 74.26; the summary total shows 75.
        assertEquals("Boarding: 50.00\nDistance 1.11 km: 22.26\nRiding 1.0 min: 2.00\nTotal: 75", binder.getSummary(false));
    }

    @Test
    public void completingSendsTheFareAndSaysIt() throws Exception {
        up();
        rates();
        ride(ORDER);
        Pool.played.clear();
        assertEquals(75, binder.convertAmount(0, false), 0);
        assertEquals("$LOC;0.010000;0.000000;0.000000;0.000000", received("$LOC;0.01"));
        // The completion line carries the exact 74.26, then tax id 3 of City and 1113 metres.
        assertEquals("$CMPLT;5;74.26;3;0;0;1113;Boarding: 50.00|Distance 1.11 km: 22.26|Riding 1.0 min: 2.00", received("$CMPLT"));
        pass(5);
        // 75 is spoken as the clips for seven and five, between "price" and "rub", and followed by
        // thanks.
        assertEquals(List.of(R.raw.price, R.raw.n7, R.raw.n5, R.raw.rub, R.raw.thanks), Pool.played);
        assertEquals(100, service.database.orders.find(5).status);
        assertFalse(service.hasActiveOrder());
        binder.getPriority(5);
        assertTrue(service.getSharedPreferences("reports", 0).getString("5", "").matches(".*\"total\":\"74.26\".*\"paid\":true.*"));
        offer("{'id':6,'status':2,'rate':{'id':1}}");
        binder.startOrder();
        pass(60);
        // A ride of one minute with no movement gives 50 + 2 = 52, so 8.00 is added to reach the
        // minimum of 60.
        assertEquals("Boarding: 50.00\nRiding 1.0 min: 2.00\nUp to minimum 60: 8.00\nTotal: 60", binder.getSummary(false));
    }

    @Test
    public void paidWaitingAfterArrivingWithStopServiceIsChargedWhole() throws Exception {
        up();
        rates();
        offer(ORDER);
        binder.stopService();
        pass(120);
        binder.stopTracking();
        pass(120);
        // Boarding 50 plus 2.0 minutes of waiting at 5 per minute gives 60, which also equals
        // City's minimum.
        assertEquals("Boarding: 50.00\nWaiting 2.0 min: 10.00\nTotal: 60", binder.getSummary(false));
    }

    @Test
    public void anOrdersRateIsTheServersVersionOrItsOwnUntilTheRatesCome() throws Exception {
        up();
        offer("{'id':5,'rate':{'id':2,'boarding':70}}");
        binder.startOrder();
        // Before any rates arrive, the order's own rate 2 with boarding 70 sets the fare.
        assertEquals(70, binder.calculateFare(0, true, false), 0);
        rates();
        server.push(j("$ORDER;{'id':7,'rate':{'id':1}}"));
        waitUntil(() -> service.hasActiveOrder());
        // Once the rates have arrived, an order naming rate 1 takes City's values and gets its
        // minimum of 60.
        assertEquals("60", binder.getOrderById(7).getAmount().toPlainString());
    }

    @Test
    public void aRestartKeepsTheOrdersRateAndTheRunningMeter() throws Exception {
        up();
        server.push(j("$RTS;[{'id':5,'freeWait':2},{'id':6,'freeWait':4,'perMinute':10}]"));
        waitUntil(() -> service.taximeter.getRate(6) != null);
        offer("{'id':5,'status':2,'rate':{'id':6}}");
        controller.destroy();
        bind();
        binder.stopService();
        assertEquals(240, binder.getVersion());
        binder.startOrder();
        controller.destroy();
        bind();
        pass(60);
        // One minute at rate 6's perMinute of 10 gives 10, so after two restarts the order still
        // has rate 6 and the meter still runs.
        assertEquals(10, binder.calculateFare(0, true, false), 0);
    }

    @Test
    public void aDirectUnregisteredOrderIsKeptLocalAtTheMinimum() throws Exception {
        up();
        rates();
        offer("{'id':5,'direct':true}");
        binder.isOrderActive(1);
        // With no rate of its own, the direct order is charged 60, City's minimum.
        assertEquals(60, binder.calculateFare(0, true, false), 0);
        binder.sendMessage("$END");
        received("$END");
        assertFalse(server.received().toString().contains("$CMPLT"));
        Order o = service.database.orders.getOrder(5);
        assertTrue(o.data.local);
        assertEquals("60", o.getRate().getPrice().toPlainString());
        // The price is set on the order's own copy of the rate, while the shared rate 1 keeps a
        // null price.
        assertNull(service.taximeter.getRate(1).getPrice());
    }

    @Test
    public void waitingBeyondTheFreeMinutesIsPaidAndAnInitialFareReplacesBoarding() throws Exception {
        up();
        rates();
        offer(ORDER);
        binder.getOrderByRef(5);
        pass(300);
        binder.startOrder();
        // 300 s of waiting is 5 minutes; 2 are free, so 3 × 5 = 15 is charged, and the initial
        // fare of 200 replaces boarding 50, giving 215.
        assertEquals(215, binder.calculateFare(200, true, false), 0);
        assertTrue(received("$CMPLT").startsWith("$CMPLT;5;215.00;3;0;300;0;Boarding: 200.00|Waiting 3.0 min: 15.00"));
    }

    @Test
    public void aModifiedRateTakesWhatItDoesNotSetFromItsBase() throws Exception {
        up();
        ride("{'id':5,'rate':{'id':9,'perKm':40,'base':" + CITY + "}}");
        assertEquals(1, binder.getRates().get(0).getId());
        // The modified rate's perKm 40 and base City give 50 + 1.113 km × 40 = 44.52 + 2 = 96.52,
        // which comes back as 97.
        assertEquals(97, binder.calculateFare(0, true, false), 0);
    }

    @Test
    public void ownOrderWithDefaultExtrasIsRefusedOfflineWhenBlocked() throws Exception {
        start(LOGIN);
        service.preferences.edit().putString("block_offline_taxometr", "1").commit();
        // With offline use blocked, the order is refused before login and none becomes active.
        assertFalse(binder.isOrderActive(2));
        assertFalse(service.hasActiveOrder());
        login();
        rates();
        server.push(j("$EXTRAS;[{'id':3,'name':'Bag','price':'40','isDefault':true},{'id':4,'name':'Pet','price':'70','isDefault':true,'drivers':'8'},{'id':5,'name':'Ski','price':'30'}]"));
        waitUntil(() -> binder.getGlobalExtras().size() == 3);
        assertTrue(binder.isOrderActive(2));
        assertEquals(j("$DORD;{'attributes':{'tariff':{'id':2}}}"), received("$DORD"));
        Order o = service.getCurrentOrder();
        // Of the two default extras only Bag is attached: Pet is excluded and Ski is not a
        // default.
        assertEquals(1, o.getExtras().size());
        // Night's boarding of 80 plus Bag's 40 gives 120, and the completion line carries Night's
        // tax id 4.
        assertEquals(120, binder.calculateFare(0, true, false), 0);
        received("$CMPLT;" + o.getId() + ";120.00;4;");
    }

    @Test
    public void ratesComeFromTheServerAndTheDriverChangesThem() throws Exception {
        start(LOGIN, j("$GETRTS => " + RTS));
        login();
        binder.refreshAll();
        waitUntil(() -> service.taximeter.rateNames != null);
        // The names include hidden Staff, while getRates below leaves it out and counts two.
        assertEquals(List.of("City", "Night", "Staff"), binder.getFavouriteNames());
        assertEquals(2, binder.getRates().size());
        // City's freeWait of 2 is taken as the service's free waiting minutes.
        assertEquals(2, service.freeWaitMinutes);
        offer(ORDER);
        binder.setStatus(2);
        assertEquals("$CHRATE;5;2", received("$CHRATE"));
        binder.startOrder();
        // After the change to rate 2 the fare is Night's boarding of 80.
        assertEquals(80, binder.calculateFare(0, true, false), 0);
        service.preferences.edit().putString("rates", "[]").commit();
        binder.startService();
        // Once the stored rates are an empty list, restarting the service leaves no rates.
        assertEquals(0, binder.getRates().size());
    }

    @Test
    public void extrasAreAppliedToTheRunningMeterAndSent() throws Exception {
        up();
        rates();
        server.push(j("$EXTRAS;[{'id':3,'name':'Bag','price':'40'},{'id':4,'name':'Pet','price':'0','rateId':2}]"));
        waitUntil(() -> binder.getGlobalExtras().size() == 2);
        offer(ORDER);
        binder.getOrderAt(5);
        binder.attachExtras(List.of(new OrderExtra(new JSONObject("{\"id\":3}")), new OrderExtra(new JSONObject("{\"id\":4}"))));
        assertTrue(received("$SETEXTRAS;5;").startsWith(j("$SETEXTRAS;5;[{'id':3,'name':'Bag','price':40}")));
        assertEquals(125, binder.calculateFare(0, true, false), 0);
    }

    @Test
    public void locationReachesListenersAndFollowsTheFilter() throws Exception {
        start(LOGIN);
        Location l = loc(1, 2);
        l.setSpeed(12);
        l.setBearing(90);
        l.setAccuracy(5);
        give(l);
        List<String> got = new ArrayList<>();
        binder.addTimerListener(new LocationCallback.Stub() {
            public void onSatellitesChanged(List<GpsSatellite> s) {}
            public void onGpsStatus(boolean a, int b, int c) {}
            public void onLocationChanged(double lat, double lon, float speed, float bearing, float acc) {
                got.add(lat + " " + lon + " " + speed + " " + bearing + " " + acc);
            }
        });
        binder.setDistance(500);
        pass(2);
        give(loc(1, 2.01));
        pass(2);
        give(loc(1, 2.012));
        // The second fix is about 1113 m away and passes the 500 filter, but the third is about
        // 223 m further on and is dropped. The first fix reaches the listener at once, even though
        // it was given before the listener was added.
        assertEquals(List.of("1.0 2.0 12.0 90.0 5.0", "1.0 2.01 0.0 -1.0 0.0"), got);
        assertEquals(2.01, binder.getLastLocation().getLongitude(), 0);
        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With the GPS provider disabled, no last location is returned.
        assertNull(binder.getLastLocation());
    }

    @Test
    public void announcementsFollowTheSettingsAndSilence() throws Exception {
        up();
        rates();
        service.preferences.edit().putString("play_hello", "0").putString("play_thank", "0").commit();
        Pool.played.clear();
        offer(ORDER);
        binder.getOrderAt(5);
        binder.calculateFare(0, false, false);
        pass(5);
        // With both greetings switched off, the fare of 60 is spoken without a thanks clip.
        assertEquals(List.of(R.raw.price, R.raw.n6, R.raw.n0, R.raw.rub), Pool.played);
        binder.setSilent(true);
        binder.calculateFare(0, false, true);
        binder.setSilent(false);
        service.sound.playSound("orderSound");
        binder.clearCacheAlerts();
        service.sound.playSound("orderSound");
        pass(5);
        // In silent mode no fare is spoken, and of the two orderSound requests only one clip is
        // recorded.
        assertEquals(List.of(R.raw.price, R.raw.n6, R.raw.n0, R.raw.rub, R.raw.ordersound), Pool.played);
        binder.setLanguage("ru");
        assertEquals("ru", Locale.getDefault().getLanguage());
    }
}
