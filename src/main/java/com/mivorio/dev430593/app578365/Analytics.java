package com.mivorio.dev430593.app578365;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for an analytics service (there is none here): it writes the screens and events it is
 * given to the log.
 */
final class Analytics {

    private static final String TAG = "Analytics";

    /**
     * Null arguments are logged as "null", since string concatenation never throws on them.
     */
    static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    /**
     * The activity must be non-null, because only its class name is logged.
     */
    static void trackScreen(Activity activity, String screenName) {
        Log.i(TAG, "screen " + screenName + " (" + activity.getClass().getSimpleName() + ")");
    }
}
