package com.melrolio.KirkFranklinMusic;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start and stop. */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;
    private boolean running;

    public BlinkTimer(final Runnable tick) {
        repeat = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Calling it again while running changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeat, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeat);
    }

}
