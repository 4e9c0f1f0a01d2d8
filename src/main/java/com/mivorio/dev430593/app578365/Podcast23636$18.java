/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast23636$18 implements Runnable {

	Podcast23636$18(Podcast23636 podcast)
	{
		owner = podcast;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Podcast23636 owner;
}
