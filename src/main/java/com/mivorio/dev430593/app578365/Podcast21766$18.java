/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the owner.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast21766$18 implements Runnable {
	final Podcast21766 owner;

	Podcast21766$18(Podcast21766 podcast21766) {
		super();

		owner = podcast21766;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
