/*
 * Repeats a runnable on the main thread every 500 ms, starting one interval after start, until
 * stop removes it.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second until stopped.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable runnable) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // The next tick is scheduled after the runnable returns, so slow work stretches
                // the period instead of overlapping.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first keeps a single chain running when start is called twice.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
