/*
 * Repeatedly runs a runnable on the main thread while started: start posts a tick that runs the
 * runnable and posts itself again every interval, and stop clears the flag and removes the pending
 * tick.
 */
package com.telbevik.jordansandhusongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread at once and then every {@link #INTERVAL_MS} ms, from
 * {@link #start()} until {@link #stop()}. The screens use it to blink the paused time. Starting a
 * running timer changes nothing.
 */
public class BlinkTimer {

    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The flag is checked again here because the runnable may call stop() itself: the tick
            // then still reposts below, but the next tick sees running false and ends the loop.
            if (running) {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    public void start() {
        if (!running) {
            running = true;
            // Posted rather than run directly, so the first run happens on a later main-loop turn
            // and not inside start().
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
