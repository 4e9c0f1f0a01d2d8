/*
 * Runnable that removes dialog 3 from the podcast and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast20742$18 implements Runnable
	{
	private final Podcast20742  podcast;
	
	Podcast20742$18(final Podcast20742  podcast)
		{
		this.podcast = podcast;
		}
	
	@Override
	public final void run()
		{
		podcast.removeDialog(3);
	    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
