/*
 * Tests that an order keeps every field through the binder's parcel round trip and the database.
 * Also tests that pushed orders are sorted by status and arrival into pending, active and
 * completed lists, with the current order taken from them.
 */
package su.zenlebex.client494_Bizon.service;

import static org.junit.Assert.*;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONObject;
import org.junit.Test;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import orders.OrderStatus;
import su.zenlebex.client494_Bizon.model.Order;

public class DataTest extends ServiceTestBase {

    /**
     * Joins the compared fields, including the rate and first extra as JSON and both places
     * formatted, so one string equality checks them all.
     */
    static String all(Order o) {
        return "" + o.getId() + o.getStatus() + o.getAmount() + o.getNote() + o.data.driverId + o.data.created
                + o.isSynced() + o.getRate().toJson() + o.getExtras().get(0).toJson() + o.getFrom().format(null) + o.getTo().format(null);
    }

    static String ids(List<Order> orders) {
        return orders.stream().map(Order::getId).collect(Collectors.toList()).toString();
    }

    @Test
    public void anOrderWithRateExtrasAndPlacesSurvivesTheProxyStubAndTheDatabase() throws Exception {
        start();
        Order[] got = new Order[1];
        OrderCallback.Stub stub = new OrderCallback.Stub() {
            public void onOrderUpdated(Order order) {
                got[0] = order;
            }

            public void onOrderStatusChanged(int orderId, int newStatus) {
            }
        };
        // a plain binder with no local interface: asInterface gives the Proxy, which parcels the order
        OrderCallback proxy = OrderCallback.Stub.asInterface(new Binder() {
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        });
        assertNotSame(stub, proxy);
        binder.addMessageListener(proxy);
        Order o = new Order(new JSONObject("{id:5,status:3,amount:'150.5',note:'door',driverId:7,"
                + "rate:{id:2,name:'City',perKm:20,base:{id:1}},extras:[{id:4,price:30,rateId:2}],"
                + "from:{street:'Lenina',house:'5'},to:{street:'Mira'}}"));
        // The price is changed after parsing, so the 99 checked below must survive both copies.
        o.getRate().setPrice(new BigDecimal("99"));
        o.setCreated(new Date(1000));
        binder.submitOrder(o);
        assertEquals(all(o), all(got[0]));
        assertEquals(all(o), all(binder.getActiveOrders().get(0)));
        assertTrue(all(o).contains("99"));
    }

    @Test
    public void pendingActiveCompletedAndNextFollowStatusAndArrival() throws Exception {
        start(LOGIN);
        login(); // the stand-in has taken the connection: its pushes reach the app
        // ids fall as orders arrive; 6 comes again with another status and keeps its place; 2 is a free order
        for (int[] p : new int[][]{{9, 51}, {8, 100}, {7, 49}, {6, 1}, {5, 0}, {4, 2}, {6, 0}, {2, 50}, {3, 99}}) {
            server.push("$ORDER;{id:" + p[0] + ",status:" + p[1] + "}");
        }
        // Four active orders means the last push (3) has been handled.
        waitUntil(() -> service.database.orders.getActive().size() == 4);
        // Statuses 0 and 1 are pending, 100 is completed, and 49, 51, 2 and 99 are active; 2 with
        // status 50 appears in none of these lists.
        assertEquals("[6, 5]", ids(binder.getPendingOrders()));
        assertEquals(0, binder.getPendingOrders().get(0).getStatus());
        assertEquals("[9, 7, 4, 3]", ids(binder.getActiveOrders()));
        assertEquals("[8]", ids(binder.getCompletedOrders()));
        assertTrue(OrderStatus.isFinal(100) && !OrderStatus.isFinal(99));
        // The current order is the first active one by arrival; refreshOrders moves it on to 7.
        assertEquals(9, (int) binder.getCurrentOrder().getId());
        binder.refreshOrders();
        assertEquals(7, (int) binder.getCurrentOrder().getId());
        // resetCache empties the active list.
        binder.resetCache();
        assertEquals("[]", ids(binder.getActiveOrders()));
    }
}
