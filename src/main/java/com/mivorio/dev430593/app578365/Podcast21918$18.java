/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast21918$18 implements Runnable {
    final Podcast21918 outer;

    Podcast21918$18(Podcast21918 podcast) {
        outer = podcast;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
