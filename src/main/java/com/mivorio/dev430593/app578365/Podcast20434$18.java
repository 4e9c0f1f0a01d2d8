/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast20434$18 implements Runnable {
	final Podcast20434 owner;

	Podcast20434$18(final Podcast20434 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
