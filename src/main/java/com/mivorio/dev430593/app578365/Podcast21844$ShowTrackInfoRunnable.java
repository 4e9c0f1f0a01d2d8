/*
 * Closes dialog 3, clears the shared track info fields on the activity, refills them from one
 * audio item and then opens dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast21844$ShowTrackInfoRunnable implements Runnable {

	final Podcast21844 podcast;
	final AudioItem item;

	Podcast21844$ShowTrackInfoRunnable(Podcast21844 podcast, AudioItem item) {
	   this.podcast = podcast;
	   this.item = item;
	}

	@Override
	public final void run() {
		// Shows only the item's own title and description, with every other field blanked.
		podcast.removeDialog(3);
		Podcast21844.clearTrackInfo(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The static helpers take the activity as their argument. Fields are written before
		// updateTrackInfoFields, and the showing flag is set before showTrackInfoDialog.
		Podcast21844.updateTrackInfoFields(podcast);
		podcast.showingTrackInfo = true;
		Podcast21844.showTrackInfoDialog(podcast);
		podcast.showDialog(2);
	}
}
