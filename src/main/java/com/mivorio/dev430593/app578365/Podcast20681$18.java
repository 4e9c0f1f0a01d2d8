package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast20681$18 implements Runnable {

    final Podcast20681 podcast;

    Podcast20681$18(Podcast20681 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Dialog 3 is removed so the loading dialog does not stay open.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
