/*
 * Receives track info for one item and fills the podcast's track fields. Title and description
 * come from the item, and artist, album and genre come from the info. The comment is left blank.
 * It then shows dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class TrackInfoDialogListener implements TrackInfoListener {
	
	final Podcast19743 podcast;
	final AudioItem item;
	
	TrackInfoDialogListener(final Podcast19743 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		// Dialog 3 is the progress dialog, dialog 2 shows the track info
		podcast.removeDialog(3);
		Podcast19743.resetState(podcast);
		podcast.trackTitle = item.title;
		
		// A null result still opens the dialog, with empty strings in place of the tag fields.
		if (ti != null) {
			podcast.trackArtist = ti.artist;
			podcast.trackAlbum = ti.album;
			podcast.trackGenre = ti.genre;
		}
		else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackGenre = "";
		}
		podcast.trackComment = "";
		podcast.trackDescription = item.description;
		
		Podcast19743.prepareEpisode(podcast);
		podcast.showingTrackInfo = true;					
		Podcast19743.showEpisodeInfo(podcast);
		podcast.showDialog(2);
	}
}
