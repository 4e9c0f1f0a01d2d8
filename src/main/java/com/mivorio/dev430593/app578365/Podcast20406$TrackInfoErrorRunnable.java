/*
 * Reports a failed track-info fetch on the podcast screen by removing dialog 3 and showing a long
 * toast.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast20406$TrackInfoErrorRunnable implements Runnable {
	final Podcast20406 podcast;

	Podcast20406$TrackInfoErrorRunnable(Podcast20406 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
