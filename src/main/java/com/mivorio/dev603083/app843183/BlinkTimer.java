/*
 * Repeats a callback on the main thread between start and stop. start posts the self-rescheduling
 * repeat runnable once, each run calls tick and then posts itself again, and stop clears the flag
 * and drops the pending post.
 */
package com.mivorio.dev603083.app843183;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            // Checked before ticking, so a post that was already dequeued when stop ran does
            // nothing and the chain ends.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once. The running check makes
            // a second start a no-op, so only one chain is ever queued.
            handler.postDelayed(repeat, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeat);
    }
}
