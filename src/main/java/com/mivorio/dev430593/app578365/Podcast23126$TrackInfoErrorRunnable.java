/*
 * Runnable that removes dialog 3 from the given Podcast23126 and shows a toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast23126$TrackInfoErrorRunnable implements Runnable {
    final Podcast23126 podcast;

    Podcast23126$TrackInfoErrorRunnable(Podcast23126 podcast1) {
        super();
        podcast = podcast1;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
