/*
 * Closes dialog 3 on its podcast activity and shows a long toast saying the track info could not
 * be obtained.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast19743$TrackInfoErrorRunnable implements Runnable {
	
	final Podcast19743 podcast;
	
	Podcast19743$TrackInfoErrorRunnable(final Podcast19743 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the progress dialog
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();				
	}
}
