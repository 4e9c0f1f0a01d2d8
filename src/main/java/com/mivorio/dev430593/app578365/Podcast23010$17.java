/*
 * Does the same steps as the TrackInfo callback without a lookup result: closes dialog 3, takes
 * title and description from the AudioItem, blanks the other track fields and shows dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23010$17
implements Runnable
{
	final Podcast23010 podcast;
	final AudioItem item;

	Podcast23010$17(Podcast23010 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.refreshTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
