/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {

	private final Podcast20409 podcastActivity;

	TrackInfoFailure(Podcast20409 podcastActivity) {
		this.podcastActivity = podcastActivity;
	}

	@Override
	public final void run() {
		podcastActivity.removeDialog(3);
		Toast.makeText(podcastActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
