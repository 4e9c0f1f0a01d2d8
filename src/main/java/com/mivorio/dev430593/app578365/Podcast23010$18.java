/*
 * Closes dialog 3, then shows the unable_to_get_track_info string in a toast whose duration 1
 * equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast23010$18
implements Runnable
{
	final Podcast23010 podcast;

	Podcast23010$18(Podcast23010 podcast1)
	{
		podcast = podcast1;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
