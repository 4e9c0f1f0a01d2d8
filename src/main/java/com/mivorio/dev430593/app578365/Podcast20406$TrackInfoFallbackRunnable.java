/*
 * Fills the track info fields from the audio item alone, with artist, album, year and stream text
 * left empty, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20406$TrackInfoFallbackRunnable  implements Runnable {
	final Podcast20406 podcast;
	final AudioItem item;

	Podcast20406$TrackInfoFallbackRunnable(Podcast20406 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.stopDownload();
		podcast.unregisterStatusReceiver();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// This runs only after all six fields are assigned, so it sees this item's values rather
		// than earlier ones.
		podcast.updateTrackInfoHtml();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
