/*
 * Runnable that removes dialog 3 of a Podcast19742 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast19742$18 implements Runnable {
    final Podcast19742 podcast;

    Podcast19742$18(Podcast19742 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
