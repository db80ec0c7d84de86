/*
 * Runs a task over and over while started, by posting itself back to its own queue half a second
 * after each run. start() and stop() share the running flag with run(), so ticks stop once the
 * flag is cleared.
 */
package com.telretra.wahiliaudiobible;

import android.os.Handler;

/**
 * Runs a task on the main thread every half second between start and stop, for example to make
 * a paused time label blink.
 */
public class BlinkHandler extends Handler implements Runnable {
    private static final long INTERVAL_MILLISECS = 500L;
    private final Runnable task;
    private boolean running;

    public BlinkHandler(Runnable task) {
        this.task = task;
    }

    /**
     * A second start while running does not add a second chain of ticks.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes half a second after start, not at once. The no-argument Handler
            // constructor binds ticks to the looper of the thread that builds this object.
            postDelayed(this, INTERVAL_MILLISECS);
        }
    }

    public void stop() {
        running = false;
        // Drops the tick that is already queued, so the task does not run once more after stop.
        removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            task.run();
            postDelayed(this, INTERVAL_MILLISECS);
        }
    }
}
