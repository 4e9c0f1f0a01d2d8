/*
 * Opens dialog 2 using only the AudioItem's title and description, without any TrackInfo lookup.
 */
package com.mivorio.dev430593.app578365;

/**
 * Just shows the basic info.
 */
final class Podcast19613$17 implements Runnable {
	final Podcast19613 podcast;
	final AudioItem audioItem;

	Podcast19613$17(Podcast19613 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(0x03);

		Podcast19613.access$4700(podcast);

		Podcast19613.access$4900(podcast);

		podcast.trackInfoTitle = audioItem.title;
		// The other fields are cleared because they live on the shared podcast object, so a
		// previous track's values would otherwise stay in the dialog.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = audioItem.description;

		Podcast19613.access$4500(podcast);

		// Show the track info dialog.
		podcast.showingTrackInfo = true;
		podcast.showDialog(0x02);
	}
}
