/*
 * Tests the service's link with a scripted dispatch server, whose script entries are written as
 * "line => answer". The tests check the lines the service sends, the answers it applies, and the
 * stages and errors its status listener hears. They cover login, a refused login, reconnecting
 * after the server closes, acks matched to their request numbers, and single sends such as SOS,
 * busy state, client calls and raw lines.
 */
package su.zenlebex.client494_Bizon.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dispatch.DispatchServer;
import su.zenlebex.client494_Bizon.model.Order;

public class ConnectionTest extends ServiceTestBase {
    /**
     * A copy-on-write list lets the test thread read the list while callbacks add to it.
     */
    final List<String> got = new CopyOnWriteArrayList<>();

    /**
     * Only stage, error and cancel events are recorded; the other callbacks are left empty.
     */
    final SkatStatusCallback status = new SkatStatusCallback.SkatStatusCallbackStub() {
        public void onStageChanged(int s) { got.add("stage" + s); }
        public void onErrorReported(int c) { got.add("error" + c); }
        public void onCancelled() { got.add("cancel"); }
        public void onFinished() {}
        public void onPriceUpdated(String c, double a) {}
        public void onPaymentResult(String c, double a, String t) {}
        public void onTimedOut(int r) {}
        public void onOrderUpdated(Order o, int s, long t) {}
        public void onProgressChanged(int s, int p, boolean a, String m) {}
        public void onStarted() {}
        public void onConnectionChanged(boolean c, int r, int e) {}
        public void onOrderAccepted(Order o, long t) {}
        public void onBalanceChanged(String c, double a, int r) {}
        public void onMessageReceived(String m, int t) {}
    };

    /**
     * With no script, only the plain login entry is served; the service then logs in.
     */
    void in(String... script) throws Exception {
        start(script.length > 0 ? script : new String[]{LOGIN});
        login();
    }

    /**
     * Filters, in order, every line the server received that starts with the prefix.
     */
    List<String> sent(String prefix) {
        List<String> _lines = new ArrayList<>();
        for (String l : server.received()) if (l.startsWith(prefix)) _lines.add(l);
        return _lines;
    }

    @Test
    public void theServerGivesTheFavouritesAndMayBlockOwnOrders() throws Exception {
        // Both entries match the login line, and the favourites answer does arrive; the last login
        // field is a feature name.
        in("$LOGIN;driver;secret => $LOGINOK;7;Driver;2.5.0;offline.blocked", "$LOGIN;driver;secret => $FAVOURITES;[\"Home\",\"Airport\"]");
        waitUntil(() -> !binder.getFavourites().isEmpty());
        assertEquals(List.of("Home", "Airport"), binder.getFavourites());
        // commit is synchronous, so the flag is in place before isOrderActive reads it.
        service.preferences.edit().putString("block_offline_taxometr", "1").commit();
        assertFalse(binder.isOrderActive(1));
    }

    @Test
    public void logInFollowsTheAnswerAndReconnects() throws Exception {
        start("$LOGIN;driver;secret => $LOGINOK;7;Driver;2.5.0;rq.a,cmd.b");
        service.preferences.edit().putBoolean("asklogin", true).commit();
        binder.addChatListener(status);
        // Error 0 comes before any login; the refused-login test waits for it too.
        waitUntil(() -> got.contains("error0"));
        binder.clearHistory();
        assertTrue(got.contains("cancel"));
        login();
        assertTrue(binder.isConnected());
        // Network state is 2 when logged in; after a refused login it is 1.
        assertEquals(2, binder.getNetworkState());
        String _name = "127.0.0.1:" + server.getPort();
        assertEquals(_name, binder.getServer().getName());
        assertEquals(List.of(_name), binder.getServerNames());
        assertTrue(binder.hasLogin("2.5.0") && binder.hasLogin("2.4.10") && !binder.hasLogin("2.5.1"));
        assertTrue(binder.isFeatureEnabled("cmd.b") && !binder.isFeatureEnabled("rq"));
        assertEquals(7, service.user.getId());
        assertEquals("Driver", service.user.name);
        waitUntil(() -> got.contains("stage2"));
        got.clear();
        // After the clear, clearHistory leads to a stage 2 report, which is why the expected list
        // starts with stage2.
        binder.clearHistory();
        int _port = server.getPort();
        server.close();
        waitUntil(() -> got.contains("stage0"));
        assertFalse(binder.isLoggedIn() || binder.isConnected());
        // A new server on the same port lets the saved server name reach it again; disconnect then
        // brings stages 0, 1, 2 and a fresh $LOGIN.
        server = new DispatchServer(_port, List.of(LOGIN));
        server.start();
        binder.disconnect();
        waitUntil(binder::isLoggedIn);
        assertEquals("$LOGIN;driver;secret", received("$LOGIN"));
        assertEquals(List.of("stage2", "stage0", "stage1", "stage2"), got);
    }

    @Test
    public void aRefusedLogInLeavesTheAppConnectedOnly() throws Exception {
        start("$LOGIN;driver;bad => $LOGINERR;3");
        binder.addChatListener(status);
        waitUntil(() -> got.contains("error0"));
        // Saving bad credentials starts a login, and $LOGINERR;3 is reported as error 3.
        binder.saveCredentials("driver", "bad");
        waitUntil(() -> got.contains("error3"));
        assertFalse(binder.isLoggedIn() || binder.isConnected());
        assertEquals(1, binder.getNetworkState());
    }

    @Test
    public void acksReachTheCallbackOfTheirRequestOnce() throws Exception {
        in(LOGIN, "A => $NOOP", "B => $NOOP");
        // nextRequest returns the request number, sent as "#n;A;x"; a null payload leaves an empty
        // field.
        int a = service.connection.nextRequest("A", "x", (p, e, d) -> got.add("A " + p + " " + e + " " + d));
        int b = service.connection.nextRequest("B", null, (p, e, d) -> got.add("B " + p + " " + e + " " + d));
        assertEquals("#" + a + ";A;x", received("#" + a));
        assertEquals("#" + b + ";B;", received("#" + b));
        // Acks read "#n;error;data": B's error E7 comes with data split into [m, n], A's empty
        // error becomes null, and A's second ack is dropped. $RGNLIMIT serves as a marker that
        // every earlier push has been handled.
        server.push("#" + b + ";E7;m;n");
        server.push("#" + a + ";;p");
        server.push("#" + a + ";;again");
        server.push("$RGNLIMIT;1;5");
        waitUntil(() -> service.limitRegionId != null);
        assertEquals(List.of("B m;n E7 [m, n]", "A p null [p]"), got);
    }

    @Test
    public void dictionariesAreAskedNowOrAfterTheLogIn() throws Exception {
        start(LOGIN);
        binder.connect();
        binder.logout();
        binder.syncOrders();
        login();
        received("$GETSMSTMPLTS");
        // Calls made before login are held: after the login line come $GETRATEREGIONS,
        // $GETORDERTIMES and $GETSMSTMPLTS in that order.
        assertEquals(List.of("$LOGIN;driver;secret", "$GETRATEREGIONS", "$GETORDERTIMES", "$GETSMSTMPLTS"), server.received());
        binder.logout();
        received("$GETORDERTIMES");
        // The ids come from the comma list in "orderTimeChoose" and are empty when it is unset.
        assertArrayEquals(new int[0], binder.getSelectedIds());
        service.preferences.edit().putString("orderTimeChoose", "5,15").commit();
        assertArrayEquals(new int[]{5, 15}, binder.getSelectedIds());
    }

    @Test
    public void theClientIsCalledAtMostOnceIn10s() throws Exception {
        in();
        binder.rejectOrder(5);
        binder.rejectOrder(6);
        // Call 6 came within 10 s of call 5 and is not sent; moving the last call time back 10 s
        // lets call 7 go.
        service.lastClientCallTime -= 10000;
        binder.rejectOrder(7);
        received("$CLIENTCALL;7");
        assertEquals(List.of("$CLIENTCALL;5", "$CLIENTCALL;7"), sent("$CLIENTCALL"));
    }

    @Test
    public void theBusyStateIsSent() throws Exception {
        in();
        binder.setKeepAlive(true);
        binder.setKeepAlive(false);
        received("$SETBUSYSTATE;0");
        // setKeepAlive(true) sends state 3 and false sends 0.
        assertEquals(List.of("$SETBUSYSTATE;3", "$SETBUSYSTATE;0"), sent("$SETBUSYSTATE"));
    }

    @Test
    public void sosSendsTheLocation() throws Exception {
        in();
        binder.reconnect();
        // With no fix the alert carries 0;0; with a fix it carries longitude, then latitude, to
        // six decimals.
        received("$ALERT;0;0");
        Location l = new Location("gps");
        l.setLatitude(55.75);
        l.setLongitude(37.5);
        service.onLocationChanged(l);
        binder.reconnect();
        received("$ALERT;37.500000;55.750000");
    }

    @Test
    public void theOrderStatusIsAskedFor() throws Exception {
        in();
        binder.cancelAll(12);
        received("$GETORDSTATUS;12");
    }

    @Test
    public void smsLogAndRawSends() throws Exception {
        in();
        binder.updateProfile("5", "Hi");
        binder.updateProfile("6", "Bye");
        // The log keeps one "recipient > text" entry per SMS, joined by newlines.
        assertEquals("5 > Hi\n6 > Bye", binder.getToken());
        received("$SMS;5;Hi");
        received("$SMS;6;Bye");
        binder.sendPing("PING", new String[]{"a", "b"});
        binder.sendMessage("$RAW;1");
        binder.setSlot(4);
        received("$PING;a;b");
        received("$RAW;1");
        received("$CARLS;4");
    }
}
