/*
 * Fills the owner's track-info fields for one audio item, taking them from a TrackInfo when one is
 * given and leaving them blank when it is null, then shows dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast21766$16 implements TrackInfoListener {
	final Podcast21766 owner;
	final AudioItem audioItem;

	Podcast21766$16(Podcast21766 podcast21766, AudioItem audioItem2) {
		super();

		owner = podcast21766;
		audioItem = audioItem2;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Podcast21766.access$4700(owner);
		owner.trackInfoTitle = audioItem.title;
		// Title and description always come from the audio item; only artist, album and year
		// depend on trackInfo.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		Podcast21766.access$4500(owner);
		owner.showingTrackInfo = true;
		Podcast21766.access$4900(owner);
		owner.showDialog(2);
	}
}
