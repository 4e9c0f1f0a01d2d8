/*
 * Fills the Podcast19613 track-info fields from a TrackInfo result, using the AudioItem's own
 * title and description, then closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19613$16 implements TrackInfoListener {
	final Podcast19613 podcast;
	final AudioItem audioItem;

	Podcast19613$16(Podcast19613 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		Podcast19613.access$4700(podcast);

		podcast.trackInfoTitle = audioItem.title;

		// Load the information.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";				
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;

		Podcast19613.access$4500(podcast);

		// Display the dialog.
		podcast.showingTrackInfo = true;
		Podcast19613.access$4900(podcast);
		podcast.showDialog(0x02);
	}
}
