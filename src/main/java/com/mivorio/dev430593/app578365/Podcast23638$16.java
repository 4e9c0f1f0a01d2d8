/*
 * Fills the outer Podcast23638's track-info fields from the item and the TrackInfo result, then
 * removes dialog 3, enters track-info mode and shows dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23638$16 implements TrackInfoListener
{
	final Podcast23638 outer;

	final AudioItem item;

	Podcast23638$16(Podcast23638 podcast23638, AudioItem audioitem)
	{
		super();
		outer = podcast23638;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.cleanUpTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if(trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setUpTrackImageView();
		outer.showingTrackInfo = true;
		outer.enterTrackInfoMode();
		outer.showDialog(2);
	}
}
