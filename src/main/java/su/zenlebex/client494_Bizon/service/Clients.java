/*
 * Keeps every connection the service opens so that closeAll can close them in one pass; both
 * methods lock this object.
 */
package su.zenlebex.client494_Bizon.service;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/**
 * The service's open connections, closed together.
 */
public class Clients {
    private final List<Closeable> open = new ArrayList<>();

    synchronized void add(Closeable client) {
        open.add(client);
    }

    public synchronized void closeAll() {
        for (Closeable _client : open) {
            try {
                _client.close();
            } catch (Exception e) {
                // A failing close is logged and the loop goes on, so one broken connection does
                // not keep the rest open.
                e.printStackTrace();
            }
        }
        // The list is emptied after closing, so a second closeAll does nothing.
        open.clear();
    }
}
