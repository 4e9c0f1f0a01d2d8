/*
 * Closes dialog 3, fills the podcast's track fields from the TrackInfo result, leaving artist,
 * album and year empty when it is null, then prepares and shows dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23010$16
implements TrackInfoListener
{
	final Podcast23010 podcast;
	final AudioItem item;

	Podcast23010$16(Podcast23010 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		// Title and description always come from the AudioItem, never from trackinfo.
		podcast.trackTitle = item.title;
		if(trackinfo != null)
		{
			podcast.trackArtist = trackinfo.artist;
			podcast.trackAlbum = trackinfo.album;
			podcast.trackYear = trackinfo.year;
		} else
		{
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.refreshTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
