/*
 * Shows the track info dialog for an item with no downloaded details: it removes dialog 3,
 * restarts the track info timeout, fills the title and description from the item, blanks artist,
 * album, year and shoutcast, calls showMinisite(), and then opens dialog 2 with showingTrackInfo
 * set.
 */
package com.mivorio.dev430593.app578365;

/**
 * Shows the track info dialog using only the audio item's own title and description.
 */
final class Podcast20409$TrackInfoFallback implements Runnable {

	private final Podcast20409 podcastActivity;
	private final AudioItem item;

	Podcast20409$TrackInfoFallback(Podcast20409 podcastActivity, AudioItem item) {
		this.podcastActivity = podcastActivity;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		podcastActivity.removeDialog(3);
		
		// Cancelling first keeps the earlier timeout from still firing after the new one is set.
		podcastActivity.cancelTrackInfoTimeout();
		podcastActivity.setTrackInfoTimeout();
		
		podcastActivity.trackInfoTitle = item.title;
		// Blanked so values left from a previous item don't show in this dialog.
		podcastActivity.trackInfoArtist = "";
		podcastActivity.trackInfoAlbum = "";
		podcastActivity.trackInfoYear = "";
		podcastActivity.trackInfoShoutcast = "";
		podcastActivity.trackInfoDescription = item.description;
		
		podcastActivity.showMinisite();
		
		podcastActivity.showingTrackInfo = true;
		podcastActivity.showDialog(2);
	}
}
