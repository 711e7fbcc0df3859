package su.zenlebex.client494_Bizon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest extends ServiceTestBase {

    @Test
    public void theHostCreatesTheServiceAndAClientBindsToIt() throws Exception {
        start(LOGIN);
        assertSame(service.onBind(null), binder.asBinder());
        assertEquals(1, binder.getNetworkState());
        assertEquals("127.0.0.1:" + server.getPort(), binder.getServerNames().get(0));
    }
}
