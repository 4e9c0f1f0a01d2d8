package com.mivorio.dev430593.app578365;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run; handed to AdHelper so a screen opens after an interstitial.
 */
final class IntentLauncher implements Runnable {

    private final Context context;
    private final Intent intent;

    IntentLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK on the intent.
        context.startActivity(intent);
    }
}
