/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast19740$18 implements Runnable {
	final Podcast19740 podcast;
	
    Podcast19740$18(Podcast19740 podcast) {
        this.podcast = podcast;
	}
	
    @Override
    public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
