/*
 * Tests that the service is bound and online once started, and that a status listener is told the
 * current state at once and hears nothing after it is removed.
 */
package su.zenlebex.client494_Bizon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StartTest extends ServiceTestBase {

    @Test
    public void theHostCreatesTheServiceAndAClientBindsToIt() throws Exception {
        start(LOGIN);
        // The client's binder must be the same object the service returns from onBind.
        assertSame(service.onBind(null), binder.asBinder());
        assertEquals(1, binder.getNetworkState());
        assertEquals("127.0.0.1:" + server.getPort(), binder.getServerNames().get(0));
    }

    @Test
    public void aStatusListenerHearsTheStateAtOnceUntilItIsRemoved() throws Exception {
        // The script answers the driver's login with an order push, so an order is active before
        // the listener is added.
        start(LOGIN, "$LOGIN;driver;secret => $ORDER;{\"id\":1,\"status\":1}");
        login();
        waitUntil(() -> service.hasActiveOrder());
        binder.deleteOrder(5);
        List<String> heard = new CopyOnWriteArrayList<>();
        SkatStatusCallback listener = listen(SkatStatusCallback.class, heard);
        binder.addChatListener(listener);
        // Callbacks arrive on another thread, which is why the list is copy-on-write and the test
        // waits for all five.
        waitUntil(() -> heard.size() == 5);
        assertEquals(List.of("onStageChanged 2", "onConnectionChanged " + service.isLocationEnabled(), "onTimedOut 0",
                "onErrorReported 0", "onProgressChanged 300"), heard);
        binder.removeChatListener(listener);
        binder.clearHistory();
        // Once the listener is removed, clearHistory adds no callbacks and the count stays at
        // five.
        assertEquals(5, heard.size());
    }
}
