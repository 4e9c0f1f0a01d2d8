/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast20407$18 implements Runnable {
    final Podcast20407 podcast;

    Podcast20407$18(Podcast20407 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
