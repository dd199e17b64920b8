/*
 * Repeats the given tick on the main looper. start() schedules a loop that posts itself again
 * after each tick, and stop() drops whatever post is pending.
 */
package com.mivorio.dev711371.app835458;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(), e.g. to blink the time while paused. */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick keeps the loop going until stop(); if tick throws, the
            // repost is never reached.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Clearing first means a second start() restarts the delay instead of running two loops.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
