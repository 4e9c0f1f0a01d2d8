/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast19617$18 implements Runnable {

    final Podcast19617 podcast;

    Podcast19617$18(Podcast19617 podcast2) {
        podcast = podcast2;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
