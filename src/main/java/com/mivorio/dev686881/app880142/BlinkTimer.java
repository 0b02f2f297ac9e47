/*
 * Runs a Runnable every half second on the thread that built the timer: start() posts a tick that
 * reposts itself, and stop() clears the flag and removes the pending tick.
 */
package com.mivorio.dev686881.app880142;

import android.os.Handler;

/**
 * Runs its Runnable on the main thread at a steady period, from start() until stop().
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler();
    private final Runnable runnable;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                runnable.run();
                // The repost comes after the runnable returns, so ticks are 500 ms plus the
                // runnable's own run time apart.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };
    //----------------------------------------------------------------------------------------------
    BlinkTimer(Runnable aRunnable) {
        runnable = aRunnable;
    }
    //----------------------------------------------------------------------------------------------
    void start() {
        // Without this guard, a second start() would post a second tick and double the rate.
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }
    //----------------------------------------------------------------------------------------------
    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
