/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving the
 * activity's track-info fields unchanged.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast30481$18 implements Runnable {
    final Podcast30481 podcast;

    Podcast30481$18(Podcast30481 mainActivity) {
        this.podcast = mainActivity;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(
            podcast,
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG
        ).show();
    }
}
