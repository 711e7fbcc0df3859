/*
 * Drives the service through a scripted dispatch server and checks how region lists, free and
 * reserved orders, fiscal checks and promised payments travel from server lines to listeners and
 * the local order store. Each anonymous callback turns what it hears into a short string in the
 * shared got list, and the tests assert on the wording and order of those strings. Tests log in
 * with LOGIN or with RQ. RQ's feature list makes the service send #-prefixed requests, which the
 * request helper matches by suffix, instead of the $-prefixed legacy commands.
 */
package su.zenlebex.client494_Bizon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import su.zenlebex.client494_Bizon.model.FreeOrder;
import su.zenlebex.client494_Bizon.model.Order;
import su.zenlebex.client494_Bizon.model.Region;

public class ServerDataTest extends ServiceTestBase {
    /**
     * The login reply lists the rq.reservlists and rq.ordercheck features; tests using it expect #
     * requests in place of $GETRESORDS2 and $ORDERCHECK.
     */
    static final String RQ = "$LOGIN;driver;secret => $LOGINOK;7;Driver;2.5.0;rq.reservlists,rq.ordercheck";
    /**
     * Answers GETFREERES with one free order, id 6, whose pick-up the free-orders listener sees as
     * "Mira, 2".
     */
    static final String FREE = "GETFREERES => #{id};;[{\"id\":6,\"from\":{\"street\":\"Mira\",\"house\":\"2\"}}]";
    /**
     * Legacy reply with one reserved order, id 5 and status 51, recorded as "loaded 5/51".
     */
    static final String RESORDS = "$GETRESORDS2 => $RESORDS;[{\"id\":5,\"status\":51}]";
    /**
     * A copy-on-write list, so callbacks can add entries while the test reads or iterates it.
     */
    final List<String> got = new CopyOnWriteArrayList<>();

    /**
     * Region id, name, car count and order count are joined without separators, so region 3 North
     * with 4 cars and 2 orders reads "regions 3North42".
     */
    final SkatRegionsCallback regions = new SkatRegionsCallback.SkatRegionsCallbackStub() {
        public void onRegionLimitChanged(int r, int l) { got.add("limit " + r + " " + l); }
        public void onRegionPriceChanged(int r, int m) {}
        public void onRegionStatusChanged(int r, int s) {}
        public void updateRegions(List<Region> rs) {
            String s = "regions";
            // With a null or empty list the entry is just "regions".
            if (rs != null) for (Region r : rs) s += " " + r.id + r.name + r.carCount + r.orderCount;
            got.add(s);
        }
        public void onRegionsCleared() { got.add("cleared"); }
        public void onRegionSelected(int r) {}
        public void onRegionCountersChanged(int r, int c, int t) {}
    };
    final RegionCarsCallback cars = new RegionCarsCallback.Stub() {
        public void onRegionCarsLoaded(int r, List<String> c) { got.add("cars " + r + c); }
    };
    final OrdersCallback orders = new OrdersCallback.Stub() {
        public void onOrdersLoaded(List<Order> os) {
            String s = "loaded";
            for (Order o : os) s += " " + o.getId() + "/" + o.getStatus();
            got.add(s);
        }
        // Only the first free order is recorded.
        public void onFreeOrdersLoaded(List<FreeOrder> os) { got.add("free " + os.get(0).id + " " + os.get(0).from); }
        public void onOrdersUpdated(List<Order> os) {}
    };
    final OrderCallback order = new OrderCallback.Stub() {
        public void onOrderUpdated(Order o) { got.add("order " + o.getId() + " " + o.getStatus()); }
        public void onOrderStatusChanged(int id, int s) {}
    };
    final FiscalCallback fiscal = new FiscalCallback.Stub() {
        public void onFiscalStatus(int id) { got.add("status " + id); }
        public void onFiscalReceipt(int id, String a, String b) { got.add("receipt " + id + " " + a); }
        public void onFiscalError(int id, String e, String u) { got.add("error " + id + " " + e + " " + u); }
    };
    final PromisedPaymentsCallback payments = new PromisedPaymentsCallback.Stub() {
        public void onPaymentsStarted() {}
        public void onPaymentFailed(String m) {}
        public void onPromisedPaymentsUpdated(double o, double t, boolean c, boolean e, double p, boolean w, boolean a) {
            got.add("pp " + o + " " + t + " " + c + " " + e + " " + p + " " + w + " " + a);
        }
        public void onPaymentMessage(String m) { got.add("msg " + m); }
    };

    /**
     * The listeners are registered only after login, so they hear only what follows it.
     */
    void in(String... script) throws Exception {
        start(script);
        login();
        binder.addLocationListener(orders);
        binder.addMessageListener(order);
        binder.addConnectionListener(fiscal);
    }

    /**
     * Asserts that the next line starting with # ends with the given text, whatever precedes it on
     * that line.
     */
    void request(String line) {
        assertTrue(received("#").endsWith(line));
    }

    /**
     * Advances the main looper's clock by 20 seconds, enough to fire the fiscal answer timeout
     * checked below.
     */
    static void wait20s() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    }

    @Test
    public void regionsAreAskedForListedAndChosenAndTheirCarsHeard() throws Exception {
        // Both rules answer $GETRGNS: one with the region list, the other with a limit of 5 on
        // region 3.
        start(LOGIN, "$GETRGNS => $RGNS;[{\"id\":3,\"name\":\"North\",\"cars\":4,\"orders\":2}]", "$GETRGNS => $RGNLIMIT;3;5");
        binder.addOrderListener(regions);
        // Clearing the cache clears the regions, reports an empty list and asks again, which gives
        // the four entries asserted below.
        binder.clearCache();
        received("$GETRGNS");
        waitUntil(() -> got.size() == 4);
        assertEquals(List.of("cleared", "regions", "regions 3North42", "limit 3 5"), got);
        assertEquals("North", binder.getRegions().get(0).name);
        // Selecting region 3 sends $REG with the id and two zero numeric fields.
        binder.selectRate(3);
        received("$REG;3;0.000000;0.000000");
        // Here removeStateListener registers the cars listener and addStateListener drops it, so
        // A1 and B2 are heard and the later C3 push is not.
        binder.removeStateListener(cars);
        server.push("$REGIONCARS;3;[\"A1\",\"B2\"]");
        waitUntil(() -> got.contains("cars 3[A1, B2]"));
        binder.addStateListener(cars);
        server.push("$REGIONCARS;3;[\"C3\"]");
        // A bare $RGNLIMIT clears the limit: listeners hear "cleared" as the sixth entry and
        // limitRegionId becomes null.
        server.push("$RGNLIMIT");
        waitUntil(() -> got.size() == 6);
        assertEquals("cleared", got.get(5));
        assertNull(service.limitRegionId);
    }

    @Test
    public void freeAndReservedOrdersOnRequests() throws Exception {
        in(RQ, FREE, "GETATTACHED => #{id};;[{\"id\":5,\"status\":51}]");
        binder.sync();
        request(";GETFREERES;");
        waitUntil(() -> got.contains("free 6 Mira, 2"));
        // Reserving free order 6 sends RESORD; with no error reply the order ends at status 51 in
        // both the listener and the database.
        binder.setLimit(6);
        request(";RESORD;6");
        waitUntil(() -> got.contains("order 6 51"));
        assertEquals(51, service.database.orders.find(6).status);
        // Under the rq feature, disconnect sends GETATTACHED, and the returned order 5 is stored
        // as reserved.
        binder.disconnect();
        request(";GETATTACHED;");
        waitUntil(() -> got.contains("loaded 5/51"));
        assertTrue(service.database.orders.find(5).reserved);
        // requestOrder(5) confirms with flag 0 and removes order 5 from the database;
        // setTimeout(6) sends the same command with flag 1.
        binder.requestOrder(5);
        received("$CFRMRESORD;5;0");
        assertNull(service.database.orders.find(5));
        binder.setTimeout(6);
        received("$CFRMRESORD;6;1");
    }

    @Test
    public void aRefusedReservationGets95() throws Exception {
        // An answer carrying the error BUSY leaves order 6 at status 95.
        in(RQ, FREE, "RESORD => #{id};BUSY;");
        binder.sync();
        waitUntil(() -> got.contains("free 6 Mira, 2"));
        binder.setLimit(6);
        waitUntil(() -> got.contains("order 6 95"));
    }

    @Test
    public void legacyProtocolAsksForTheReservedList() throws Exception {
        // Without features in the login reply, sync, disconnect and setLimit each lead to a legacy
        // $GETRESORDS2 request.
        in(LOGIN, RESORDS);
        binder.sync();
        received("$GETRESORDS2");
        binder.disconnect();
        received("$GETRESORDS2");
        binder.setLimit(5);
        received("$RESORD;5");
        received("$GETRESORDS2");
        waitUntil(() -> got.size() == 4);
        // Sorting removes any dependence on arrival order; one of the four loads is of an empty
        // list.
        assertEquals(List.of("loaded", "loaded 5/51", "loaded 5/51", "loaded 5/51"), got.stream().sorted().toList());
    }

    @Test
    public void aReservedOrderIsSelectedShownAndStarted() throws Exception {
        in(LOGIN, RESORDS);
        binder.disconnect();
        waitUntil(() -> got.contains("loaded 5/51"));
        // Flushing the queue delivers order 5 to the order listener. resetRates then drops the
        // reservation, sets status 3 and sends $ONPLACE. getOrderAt sends status 4 and starts the
        // taximeter.
        binder.selectOrder(5);
        binder.flushQueue();
        assertTrue(got.contains("order 5 51"));
        binder.resetRates();
        assertNull(service.reservedOrderId);
        assertEquals(3, binder.getOrderByRef(5).getStatus());
        received("$ONPLACE;5");
        binder.getOrderAt(5);
        received("$ORDST;5;4");
        assertTrue(service.taximeter.isRunning());
        assertEquals(4, binder.getCurrentOrder().getStatus());
    }

    @Test
    public void aFiscalReceiptOnRequest() throws Exception {
        in(RQ, "ORDERCHECK => #{id};;{\"printCheckData\":\"<b>ok</b>\"}");
        // With rq.ordercheck this sends an ORDERCHECK request. A status call for 9 comes first,
        // then onFiscalError with the raw reply and its printCheckData text.
        binder.setNotifyEnabled(9, true);
        request(";ORDERCHECK;{\"orderId\":9,\"isNoncash\":false}");
        waitUntil(() -> got.size() == 2);
        assertEquals(List.of("status 9", "error 9 {\"printCheckData\":\"<b>ok</b>\"} <b>ok</b>"), got);
    }

    @Test
    public void aFiscalErrorAckReachesTheListeners() throws Exception {
        in(RQ, "ORDERCHECK => #{id};E5;");
        // Here the error code E5 from the reply reaches onFiscalReceipt as its second argument.
        binder.setNotifyEnabled(9, false);
        waitUntil(() -> got.contains("receipt 9 E5"));
    }

    @Test
    public void legacyFiscalAnswerCancelsTheTimeoutAndNoAnswerTimesOut() throws Exception {
        in(LOGIN);
        // In the legacy form the flag is sent as 0 for true and 1 for false.
        binder.setNotifyEnabled(9, true);
        received("$ORDERCHECK;9;0");
        server.push("$ORDERCHECK;9;0;<i>r</i>");
        waitUntil(() -> got.contains("error 9 <i>r</i> <i>r</i>"));
        binder.setNotifyEnabled(10, false);
        received("$ORDERCHECK;10;1");
        server.push("$ORDERCHECK;10;3;");
        waitUntil(() -> got.contains("receipt 10 3"));
        // Answered checks 9 and 10 do not time out after 20 seconds. Check 11 is left unanswered
        // and reports TIMEOUT to onFiscalReceipt.
        wait20s();
        assertFalse(got.toString().contains("TIMEOUT"));
        binder.setNotifyEnabled(11, true);
        wait20s();
        assertTrue(got.contains("receipt 11 TIMEOUT"));
    }

    @Test
    public void promisedPaymentsReachTheListener() throws Exception {
        // Both rules answer the same request. The seven promised-payment fields arrive as doubles
        // and 1/0 flags, so 10.5;20;1;0;100;1;0 reads as 10.5 20.0 true false 100.0 true false.
        start(LOGIN, "$PROMISEDPAYMENTALLOWED => $PROMISEDPAYMENT;10.5;20;1;0;100;1;0", "$PROMISEDPAYMENTALLOWED => $PAYMENTMSG;Pay by 5");
        login();
        binder.addSessionListener(payments);
        waitUntil(() -> got.size() == 2);
        assertEquals(List.of("pp 10.5 20.0 true false 100.0 true false", "msg Pay by 5"), got);
    }
}
