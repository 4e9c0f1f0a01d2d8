package com.mivorio.dev430593.app578365;

import android.widget.Toast;

/**
 * Reports that no track info could be obtained.
 */
final class TrackInfoFailedRunnable implements Runnable {

	private final	Podcast19739 owner;

	TrackInfoFailedRunnable(Podcast19739 owner) {
		this.owner = owner;
	}

	/**
	 * Must run on the UI thread, because it removes a dialog and shows a Toast.
	 */
	@Override
	public final void run() {
		// Remove the download dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
