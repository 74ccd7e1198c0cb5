/*
 * Schedules a Runnable on the main looper that calls tick and then reposts itself. start() clears
 * any pending post before scheduling the loop, and stop() removes the pending post. Both work only
 * on that one Handler queue.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started; the screens use it to blink the
 * time label while playback is paused. It needs no Context, so a screen can make it in a field
 * initializer.
 */
public class BlinkTimer {
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; starting a running timer restarts it. */
    public void start() {
        handler.removeCallbacks(loop);
        // The first tick comes INTERVAL_MS after start, not at once, so a blink begins half a
        // second after a pause.
        handler.postDelayed(loop, INTERVAL_MS);
    }

    /** Stops ticking; no tick runs after this. */
    public void stop() {
        handler.removeCallbacks(loop);
    }
}
