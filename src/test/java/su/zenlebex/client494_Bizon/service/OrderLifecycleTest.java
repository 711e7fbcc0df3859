/*
 * Tests an order's path through the service: offered by a server push, stored and listed,
 * confirmed with an arrival time, arrived, waiting, riding, paid or completed, rejected, and kept
 * across a restart. Each binder call is tied to what it does by the server lines, stored statuses
 * and timer values that the assertions check, not by its name. Timers run by idling the main
 * looper's clock.
 */
package su.zenlebex.client494_Bizon.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.RemoteException;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import su.zenlebex.client494_Bizon.R;
import su.zenlebex.client494_Bizon.model.Order;

public class OrderLifecycleTest extends ServiceTestBase {

    /** Logs in too, so that the stand-in has taken the connection before it pushes a line. */
    void go() throws Exception {
        start(LOGIN);
        login();
    }

    /**
     * Pushes an offer with status 1 plus any extra fields, then waits under the order lock until
     * it is stored, so the test does not race the service's handling.
     */
    void offer(int id, String more) {
        server.push("$ORDER;{\"id\":" + id + ",\"status\":1" + more + "}");
        waitUntil(() -> {
            synchronized (service.orderState) {
                return service.database.orders.find(id) != null;
            }
        });
    }

    /**
     * Advances the main looper's clock, so posted timers run without real waiting.
     */
    static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Throws a NullPointerException when there is no current order.
     */
    int status() throws Exception {
        return binder.getCurrentOrder().getStatus();
    }

    @Test
    public void offeredOrdersAreStoredListedAndTaken() throws Exception {
        go();
        List<String> heard = new CopyOnWriteArrayList<>();
        binder.addMessageListener(listen(OrderCallback.class, heard));
        binder.addLocationListener(listen(OrdersCallback.class, heard));
        offer(1, ",\"from\":{\"street\":\"Lenina\",\"house\":\"5\"},\"to\":{\"street\":\"Mira\",\"house\":\"12\"},\"note\":\"door\"");
        offer(2, "");
        waitUntil(() -> heard.size() == 4);
        // Each offer reaches both listeners: the single order first, then the list.
        assertEquals(List.of("onOrderUpdated 1", "onOrdersUpdated 1", "onOrderUpdated 2", "onOrdersUpdated 2"), heard);
        assertEquals(1, (int) binder.getCurrentOrder().getId());
        // From, to and note are joined by ';', each place as "street, house".
        assertEquals("Lenina, 5;Mira, 12;door", binder.getUserName());
        assertEquals(2, binder.getPendingOrders().size());
        assertTrue(binder.getActiveOrders().isEmpty());
        // Submitting offer 2 makes it current; refreshOrders goes back to 1.
        binder.submitOrder(binder.getOrderById(2));
        assertEquals(2, (int) binder.getCurrentOrder().getId());
        binder.refreshOrders();
        assertEquals(1, (int) binder.getCurrentOrder().getId());
    }

    @Test
    public void theStateCallsCountTheQueue() throws Exception {
        go();
        assertEquals(1, binder.getState());
        offer(1, "");
        offer(2, "");
        offer(3, "");
        // The state is 1 with no orders, 2 with offers, and 3 during a ride.
        assertEquals(2, binder.getState());
        assertEquals(3, binder.getUnreadCount());
        assertEquals(2, binder.getAppVersion());
        // With three offers, the unread count is 3, getAppVersion gives 2, and the pending order
        // is the one after the current.
        assertEquals(2, binder.getPendingOrder().id);
        assertEquals(3, binder.getPendingById(3).id);
        assertNull(binder.getPendingById(9));
    }

    @Test
    public void acceptingSendsTheArrivalTimeAndCountsDown() throws Exception {
        go();
        offer(1, "");
        // deleteOrder(5) confirms the current offer with 5 minutes: $CFRM;1;5, status 2, delay 5,
        // and a 300-second countdown.
        binder.deleteOrder(5);
        assertEquals("$CFRM;1;5", received("$CFRM"));
        assertEquals(2, status());
        assertEquals(5, service.database.orders.find(1).delay);
        assertEquals(300, binder.getVersion());
        pass(60);
        assertEquals(240, binder.getVersion());
    }

    @Test
    public void rejectingDropsTheOrder() throws Exception {
        go();
        offer(1, "");
        offer(2, "");
        // setVolume(2) rejects offer 2, and resumeSync rejects the current one, leaving nothing
        // and state 1.
        binder.setVolume(2);
        assertEquals("$RJCT;2;MANUAL", received("$RJCT"));
        binder.resumeSync();
        assertEquals("$RJCT;1;MANUAL", received("$RJCT"));
        assertNull(binder.getCurrentOrder());
        assertTrue(binder.getPendingOrders().isEmpty());
        assertEquals(1, binder.getState());
    }

    @Test
    public void withTheResponseFeaturesTheServersAnswersMakeTheChange() throws Exception {
        start("$LOGIN;driver;secret => $LOGINOK;7;Driver;2.5.0;cmd.cfrm.response,cmd.rjct.response");
        login();
        offer(1, "");
        binder.deleteOrder(5);
        received("$CFRM;1;5");
        // With the response features, the status waits for the server's OK: it stays 1 until
        // $CFRMOK arrives.
        assertEquals(1, status());
        server.push("$CFRMOK;1");
        waitUntil(() -> binder.getVersion() == 300);
        assertEquals(2, status());
        binder.setVolume(1);
        received("$RJCT;1");
        assertNotNull(binder.getCurrentOrder());
        // the meter held: onRejected waits at its stop, under the order lock, where the order is gone already
        synchronized (service.taximeter) {
            server.push("$RJCTOK;1");
            waitUntil(() -> service.database.orders.find(1) == null && !service.hasActiveOrder());
        }
    }

    @Test
    public void arrivingSendsOnPlaceAndFreeWaitingRunsOut() throws Exception {
        go();
        // A 3-minute free wait from the pushed rates gives a 180-second countdown after arrival.
        server.push("$RTS;[{\"id\":1,\"name\":\"City\",\"freeWait\":3}]");
        waitUntil(() -> service.freeWaitMinutes == 3);
        offer(1, "");
        offer(2, "");
        binder.acceptOrder(2);
        binder.acceptOrder(1);
        assertEquals("$ONPLACE;1", received("$ONPLACE"));
        assertEquals(3, status());
        assertEquals(180, binder.getVersion());
        binder.getOrderByRef(2);
        assertEquals("$ONPLACE;2", received("$ONPLACE"));
        assertEquals(3, status());
        pass(180);
        // Once the 180 s run out, the status becomes 11.
        assertEquals(11, status());
        binder.stopService();
        // stopService sends the current order's arrival again.
        assertEquals("$ONPLACE;2", received("$ONPLACE"));
    }

    @Test
    public void whenTheClientDoesNotComeOutPaidWaitingBegins() throws Exception {
        go();
        offer(1, "");
        binder.stopService();
        binder.stopTracking();
        // With no rates loaded the free wait is 0 minutes, so one second is enough to reach 11.
        pass(1);
        assertEquals(11, status());
        binder.stopTracking();
        // The second stopTracking starts paid waiting: $ORDST;1;7, status 7, and the meter
        // running.
        assertEquals("$ORDST;1;7", received("$ORDST"));
        assertEquals(7, status());
        assertTrue(service.taximeter.isRunning());
        assertEquals(3, binder.getState());
    }

    @Test
    public void startingTheRideSendsStatus4AndRunsTheMeter() throws Exception {
        go();
        offer(1, "");
        offer(2, "");
        binder.selectRegion(1);
        assertEquals("$ORDST;1;4", received("$ORDST"));
        assertTrue(service.taximeter.isRunning());
        assertEquals(3, binder.getState());
        // A second ride cannot start through selectRegion while one is running.
        assertThrows(RemoteException.class, () -> binder.selectRegion(2));
        binder.getOrderAt(2);
        assertEquals("$ORDST;2;4", received("$ORDST"));
        assertEquals(4, status());
        assertEquals(4, service.database.orders.find(2).status);
    }

    @Test
    public void payingClosesTheKeptOrderAndTakesTheNext() throws Exception {
        go();
        // keepActive keeps order 1 after payment, with status 100, while order 2 becomes current.
        offer(1, ",\"keepActive\":true");
        offer(2, "");
        binder.startOrder();
        binder.calculateFare(0, true, false);
        assertEquals(100, status());
        assertEquals(2, binder.getPriority(1));
        received("$ORDST;1;100");
        assertEquals(2, (int) binder.getCurrentOrder().getId());
        assertEquals(1, (int) binder.getLastOrder().getId());
        assertEquals(1, binder.getCompletedOrders().size());
        // cancelOrder(2) throws while 2 is still open; setOrderStatus(5) then completes it with
        // $CMPLT;2;5.
        assertThrows(RemoteException.class, () -> binder.cancelOrder(2));
        binder.setOrderStatus(5);
        received("$CMPLT;2;5");
        assertNull(binder.getCurrentOrder());
        assertEquals(1, binder.getState());
        assertNull(binder.getPendingOrder());
        binder.refreshOrders();
        assertNull(binder.getCurrentOrder());
        assertEquals(2, (int) binder.getLastOrder().getId());
    }

    @Test
    public void aCompletedOrderIsClosedAndNotRestored() throws Exception {
        go();
        offer(1, "");
        offer(2, "");
        binder.startOrder();
        binder.calculateFare(0, true, false);
        assertNull(binder.getCurrentOrder());
        // The old service is destroyed after a new one is bound, and the completed order is not
        // restored.
        ServiceController<SkatService> killed = controller;
        bind();
        killed.destroy();
        assertNull(binder.getCurrentOrder());
        assertEquals(2, binder.cancelOrder(1));
        assertEquals(1, binder.getCompletedOrders().size());
    }

    @Test
    public void aFollowUpOrderIsRejectedOrAttachedAndTakenNext() throws Exception {
        go();
        offer(1, "");
        binder.startOrder();
        offer(2, "");
        binder.pauseSync();
        // pauseSync rejects the offer that arrived during the ride.
        assertEquals("$RJCT;2;MANUAL", received("$RJCT"));
        assertNull(service.database.orders.find(2));
        offer(3, "");
        binder.setRange(3, 7);
        // setRange(3, 7) confirms offer 3 with 7 minutes, giving it status 2.
        assertEquals("$CFRM;3;7", received("$CFRM"));
        assertEquals(2, service.database.orders.find(3).status);
        binder.calculateFare(0, true, false);
        assertEquals(3, binder.cancelOrder(1));
        binder.startOrder();
        offer(4, "");
        // An offer arriving during the next ride becomes the follow-up order.
        assertEquals(4, (int) service.followUpOrder.getOrder().getId());
    }

    @Test
    public void theNextOrderIsAskedForOnlyDuringTheRide() throws Exception {
        go();
        List<String> heard = new CopyOnWriteArrayList<>();
        binder.addChatListener(listen(SkatStatusCallback.class, heard));
        offer(1, "");
        binder.setPriority(3);
        // The refusal shows as a toast and is also sent to chat listeners as a message with the
        // same text.
        String text = service.getString(R.string.next_order_only_on_process);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        waitUntil(() -> heard.contains("onMessageReceived " + text));
        binder.startOrder();
        binder.setPriority(3);
        assertEquals("$FORD;3", received("$FORD"));
    }

    @Test
    public void withoutAnActiveOrderTheOrderCallsSendNothing() throws Exception {
        go();
        binder.deleteOrder(5);
        binder.resumeSync();
        binder.stopService();
        binder.startOrder();
        binder.stopTracking();
        assertNull(binder.getOrderAt(9));
        binder.setPriority(3);
        received("$FORD");
        // With no order, each of these calls sends nothing; only $FORD;3 goes out.
        assertEquals(List.of("$LOGIN;driver;secret", "$FORD;3"), server.received());
        assertEquals(1, binder.getState());
    }

    @Test
    public void theActiveOrderWithItsStatusAndTimerSurvivesARestart() throws Exception {
        go();
        offer(1, "");
        binder.deleteOrder(5);
        pass(60);
        controller.destroy();
        pass(30);
        bind();
        assertEquals(1, (int) binder.getCurrentOrder().getId());
        assertEquals(2, status());
        assertEquals(2, binder.getState());
        // The countdown keeps running while the service is gone: 300 - 60 - 30 = 210, and 200 ten
        // seconds later.
        assertEquals(210, binder.getVersion());
        pass(10);
        assertEquals(200, binder.getVersion());
    }
}
