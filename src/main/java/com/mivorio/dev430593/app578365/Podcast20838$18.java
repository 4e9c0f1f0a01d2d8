/*
 * Closes dialog 3 on the podcast screen and shows its unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

/**
 * Inner class implementing Runnable
 */
final class Podcast20838$18 implements Runnable {
	final Podcast20838 podcast;

	Podcast20838$18(Podcast20838 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
