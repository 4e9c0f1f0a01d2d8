package com.mivorio.dev430593.app578365;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(); screens flip the
 * current-time view with it while playback is paused.
 */
public class Blinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;

    public Blinker(final Runnable tick) {
        repeat = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // The next tick is posted only after this one has run, so a slow tick delays the
                // later ones instead of piling them up. stop() removes the single pending post.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /**
     * Starts the ticks; a running blinker starts over rather than ticking twice as often.
     */
    public void start() {
        handler.removeCallbacks(repeat);
        // The first tick comes half a second after start(), not at once.
        handler.postDelayed(repeat, INTERVAL_MILLIS);
    }

    /**
     * Stops the ticks; does nothing when they are not running.
     */
    public void stop() {
        handler.removeCallbacks(repeat);
    }
}
