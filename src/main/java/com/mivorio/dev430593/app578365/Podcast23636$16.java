/*
 * Fills the owner's track info fields for one item, taking artist, album and year from the
 * looked-up info or blanking them when none came back, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23636$16 implements TrackInfoListener {

	Podcast23636$16(Podcast23636 podcast, AudioItem item)
	{
		owner = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with only the title and description filled.
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Prepared after the fields are set.
		owner.prepareTrackInfo();
		owner.showDialog(2);
	}

	private final Podcast23636 owner;
	private final AudioItem item;
}
