package su.zenlebex.client494_Bizon.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

/**
 * Sends to the server later: a line after a delay, or a request whose answer goes to a receiver.
 */
public class Scheduler {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;

    private final SkatService service;
    private final Handler handler;
    private long lastId;

    Scheduler(SkatService service) {
        this.service = service;
        handler = new Handler(Looper.getMainLooper(), message -> {
            service.send((String) message.obj);
            return true;
        });
    }

    /** Sends the line after the delay; a line scheduled again under the same code replaces the waiting one. */
    public void schedule(String line, int code, long delayMs) {
        handler.removeMessages(code);
        handler.sendMessageDelayed(handler.obtainMessage(code, line), delayMs);
    }

    /** Sends the request after the delay and hands the server's answer to the receiver; returns the task's id. */
    public synchronized long scheduleForResult(String action, int delayMs, ResultReceiver receiver) {
        long _id = ++lastId;
        handler.postDelayed(() -> service.connection.sendRequest(action, "", (payload, errorCode, ackData) -> {
            Bundle _result = new Bundle();
            _result.putLong("id", _id);
            _result.putString("payload", payload);
            _result.putString("error", errorCode);
            receiver.send(errorCode == null ? RESULT_OK : RESULT_ERROR, _result);
        }), delayMs);
        return _id;
    }

    void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
