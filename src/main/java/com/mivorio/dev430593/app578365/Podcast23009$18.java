/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string for duration 1, the
 * value of Toast.LENGTH_LONG.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast23009$18 implements Runnable {
    final Podcast23009 this$0;

    Podcast23009$18(Podcast23009 podcast) {
        this$0 = podcast;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
