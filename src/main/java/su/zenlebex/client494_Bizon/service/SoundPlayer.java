/*
 * Queues short clips on a one-stream SoundPool by posting each play to the main looper at the time
 * the previous clip ends. busyUntil is the shared end of that queue: stop clears it along with the
 * posted plays, and silent drops new plays.
 */
package su.zenlebex.client494_Bizon.service;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays short clips from res/raw one after another.
 */
public class SoundPlayer {
    /** How long one clip takes; every clip in res/raw is shorter. */
    static final long CLIP_MS = 500L;

    private final Context context;
    private final SoundPool pool;
    /**
     * Maps a resource id to the pool's sound id, so each clip is loaded once.
     */
    private final Map<Integer, Integer> loaded = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long busyUntil;
    private boolean silent;

    SoundPlayer(Context context) {
        this.context = context;
        pool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).build())
                .build();
    }

    synchronized void load(int... resIds) {
        for (int _resId : resIds) {
            if (!loaded.containsKey(_resId)) loaded.put(_resId, pool.load(context, _resId, 1));
        }
    }

    /** Plays the clip after those already queued. */
    public synchronized void play(int resId) {
        if (silent) return;
        // Loading first means the get below always finds an entry.
        load(resId);
        int _soundId = loaded.get(resId);
        long _now = SystemClock.uptimeMillis();
        // Three plays on an idle player at time t are posted for t, t+500 and t+1000.
        long _at = Math.max(_now, busyUntil);
        busyUntil = _at + CLIP_MS;
        handler.postAtTime(() -> pool.play(_soundId, 1f, 1f, 1, 0, 1f), _at);
    }

    public synchronized void stop() {
        // Removes every play still posted on this handler; autoPause then halts the clip already
        // sounding.
        handler.removeCallbacksAndMessages(null);
        pool.autoPause();
        busyUntil = 0;
    }

    public synchronized void setSilent(boolean value) {
        silent = value;
        if (silent) stop();
    }

    void release() {
        stop();
        pool.release();
    }
}
