/*
 * Ticks come from one runnable that posts itself again each time, so stop ends the chain by
 * removing that runnable. The running flag only keeps start from posting a second chain.
 */
package com.mivorio.dev531981.app502656;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every {@link #PERIOD_MILLIS} ms between {@link #start()} and
 * {@link #stop()}; the screens' tick shows or hides the time label, so it blinks while paused.
 */
public class BlinkTimer {

    static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Read and written only by start and stop. It keeps a second start from posting another chain,
     * which would tick twice per period.
     */
    private boolean running;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The next tick is posted only after this one has run, so the gap between ticks is one
            // period plus the tick's own running time.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts the ticks, the first one period from now; does nothing while already running.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeat, PERIOD_MILLIS);
        }
    }

    /**
     * Stops the ticks.
     */
    public void stop() {
        running = false;
        // Removing the runnable drops the pending repeat. Calling stop while already stopped
        // changes nothing.
        handler.removeCallbacks(repeat);
    }
}
