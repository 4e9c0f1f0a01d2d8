/*
 * Shows track info for the captured item using only its title and description, blanking every
 * other field, in the same order as the null-result path of Podcast20838$16.
 */
package com.mivorio.dev430593.app578365;

/**
 * Inner class implementing Runnable
 */
final class Podcast20838$17 implements Runnable {
	final Podcast20838 podcast;
	final AudioItem item;

	Podcast20838$17(Podcast20838 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.applyTrackInfoLayout();
		// showingTrackInfo is set before refreshTrackInfoState so the refresh sees it.
		podcast.showingTrackInfo = true;
		podcast.refreshTrackInfoState();
		podcast.showDialog(2);
	}
}
