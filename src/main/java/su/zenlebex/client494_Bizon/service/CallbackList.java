package su.zenlebex.client494_Bizon.service;

import android.os.IInterface;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registered callbacks of one kind; begin() opens a broadcast over them and finish() closes it.
 * One broadcast at a time: the service and the server's reader thread both broadcast.
 */
public class CallbackList<T extends IInterface> {
    public final RemoteCallbackList<T> list = new RemoteCallbackList<>();
    private final ReentrantLock lock = new ReentrantLock();

    public Iterable<T> begin() {
        lock.lock();
        int _count = list.beginBroadcast();
        List<T> _items = new ArrayList<>(_count);
        for (int i = 0; i < _count; i++) {
            _items.add(list.getBroadcastItem(i));
        }
        return _items;
    }

    /** Calls each registered callback; one that fails does not stop the others. */
    public void each(Call<T> call) {
        for (T _callback : begin()) {
            try {
                call.on(_callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    public void finish() {
        list.finishBroadcast();
        lock.unlock();
    }

    public interface Call<T> {
        void on(T callback) throws RemoteException;
    }
}
