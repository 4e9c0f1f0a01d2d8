/*
 * When run, removes dialog 3 from the held Podcast21844 and shows a long toast that track info is
 * unavailable.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast21844$TrackInfoErrorRunnable implements Runnable {

	final Podcast21844 podcast;

	Podcast21844$TrackInfoErrorRunnable(Podcast21844 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
