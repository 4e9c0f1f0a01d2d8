package com.mivorio.dev430593.app578365;

import android.widget.Toast;

// Closes the progress dialog and reports that the track info could not be retrieved.
final class Podcast19744$TrackInfoErrorRunnable implements Runnable {
    final Podcast19744 activity;

    Podcast19744$TrackInfoErrorRunnable(final Podcast19744 current) {
        super();
        this.activity = current;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
