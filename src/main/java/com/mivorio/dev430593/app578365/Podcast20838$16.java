/*
 * Fills the podcast's track-info fields from the captured item and the lookup result, then
 * refreshes the layout and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev430593.app578365;

/**
 * Inner class implementing TrackInfoListener
 */
final class Podcast20838$16 implements TrackInfoListener {
	final Podcast20838 podcast;
	final AudioItem item;

	Podcast20838$16(Podcast20838 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so no earlier values are left behind.
		if(result != null) {
			podcast.trackInfoArtist = result.artist;
			podcast.trackInfoAlbum = result.album;
			podcast.trackInfoYear = result.year;
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Runs after every field is set, so the layout and the refresh read the new values.
		podcast.applyTrackInfoLayout();
		podcast.showingTrackInfo = true;
		podcast.refreshTrackInfoState();
		podcast.showDialog(2);
	}
}
