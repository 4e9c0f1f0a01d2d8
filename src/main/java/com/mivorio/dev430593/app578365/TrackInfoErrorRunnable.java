/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info is
 * unavailable.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast19618 podcast;

    TrackInfoErrorRunnable(Podcast19618 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
