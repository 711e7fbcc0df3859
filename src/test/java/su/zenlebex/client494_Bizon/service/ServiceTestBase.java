package su.zenlebex.client494_Bizon.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;
import su.zenlebex.client494_Bizon.model.Order;

/**
 * Starts the dispatch stand-in with a script, lets Robolectric create SkatService pointed at it,
 * and binds to it as the app's screens do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    static final String LOGIN = "$LOGIN;driver;secret => $LOGINOK;7;Driver;2.5.0;";

    DispatchServer server;
    ServiceController<SkatService> controller;
    SkatService service;
    ISkatService binder;

    void start(String... script) throws Exception {
        server = new DispatchServer(0, Arrays.asList(script));
        server.start();
        Application _app = RuntimeEnvironment.getApplication();
        shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(_app).edit().putString("servers", "127.0.0.1:" + server.getPort()).commit();
        bind();
    }

    void bind() {
        controller = Robolectric.buildService(SkatService.class).create();
        service = controller.get();
        binder = ISkatService.Stub.asInterface(service.onBind(new Intent(service, SkatService.class)));
        waitUntil(() -> service.connectionState == 1);
    }

    /** Logs in with the features given; the script must hold LOGIN or a rule of its own for it. */
    void login() throws Exception {
        binder.saveCredentials("driver", "secret");
        waitUntil(() -> service.isLoggedIn());
    }

    /** The next line the stand-in receives that starts with the prefix. */
    String received(String prefix) {
        String _line = server.await(prefix, 5000);
        if (_line == null) fail("the server did not receive " + prefix + " but " + server.received());
        return _line;
    }

    /** A listener that notes each call: the method's name and its first argument (an order's id, a list's size). */
    static <T> T listen(Class<T> type, List<String> heard) {
        Binder b = new Binder();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() != type) return m.getName().equals("asBinder") ? b : m.invoke(b, a);
            Object x = a[0] instanceof Order ? ((Order) a[0]).getId() : a[0] instanceof List ? ((List<?>) a[0]).size() : a[0];
            heard.add(m.getName() + " " + x);
            return null;
        }));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier condition) {
        long _end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < _end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    @After
    public void stop() {
        if (controller != null) controller.destroy();
        if (server != null) server.close();
    }
}
