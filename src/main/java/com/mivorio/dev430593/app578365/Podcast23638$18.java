/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast23638$18 implements Runnable
{
	final Podcast23638 outer;

	Podcast23638$18(Podcast23638 podcast23638)
	{
		super();
		outer = podcast23638;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
