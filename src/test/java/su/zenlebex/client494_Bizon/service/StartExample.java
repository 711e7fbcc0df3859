package su.zenlebex.client494_Bizon.service;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import su.zenlebex.client494_Bizon.model.Order;

/**
 * README's start: Robolectric creates SkatService as Android does, a client binds to it as the
 * app's screen would, logs in to the server named by -Dservers and prints what comes back.
 * Not part of the test run: start it with -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("servers", System.getProperty("servers", "127.0.0.1:5555")).commit();
        ServiceController<SkatService> _controller = Robolectric.buildService(SkatService.class).create();
        ISkatService _skat = ISkatService.Stub.asInterface(_controller.get().onBind(new Intent()));
        _skat.addMessageListener(new OrderCallback.Stub() {
            @Override
            public void onOrderUpdated(Order order) {
                System.out.println("order offered: " + order.getId());
            }

            @Override
            public void onOrderStatusChanged(int orderId, int newStatus) {
            }
        });
        Thread.sleep(500);
        _skat.saveCredentials(System.getProperty("login", "driver"), System.getProperty("password", "secret"));
        _skat.clearCache();
        _skat.refreshAll();
        Thread.sleep(1500);
        System.out.println("logged in: " + _skat.isLoggedIn() + ", server " + _skat.getServer().getName() + ", network state " + _skat.getNetworkState());
        System.out.println("regions: " + _skat.getRegions().size() + ", rates: " + _skat.getFavouriteNames());
        System.out.println("current order: " + _skat.getUserName());
        _controller.destroy();
    }
}
