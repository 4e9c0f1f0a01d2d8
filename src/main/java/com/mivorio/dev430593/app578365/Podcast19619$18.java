/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; a duration of 1
 * equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast19619$18 implements Runnable {
    final Podcast19619 this$0;

    Podcast19619$18(Podcast19619 podcast19619) {
        this$0 = podcast19619;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
