/*
 * Opens the track-info dialog using only the item's title and description, with artist, album,
 * genre and comment left as empty strings. It first closes dialog 3, then shows dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class TrackInfoFallbackRunnable implements Runnable {
	
	final Podcast19743 podcast;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(final Podcast19743 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the progress dialog, dialog 2 shows the track info
		podcast.removeDialog(3);
		Podcast19743.resetState(podcast);
		Podcast19743.showEpisodeInfo(podcast);
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackGenre = "";
		podcast.trackComment = "";
		podcast.trackDescription = item.description;
		Podcast19743.prepareEpisode(podcast);
		podcast.showingTrackInfo = true;			
		podcast.showDialog(2);
	}
}
