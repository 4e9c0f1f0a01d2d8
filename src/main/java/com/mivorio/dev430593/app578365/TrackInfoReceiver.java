/*
 * Fills the activity's track info fields from a finished lookup and opens dialog 2: the title and
 * description always come from the audio item, artist, album and year come from the track info
 * when there is one and are blank otherwise, shoutcast is always blank, and the scroll position is
 * reset.
 */
package com.mivorio.dev430593.app578365;

/**
 * Track info receiver.
 */
final class TrackInfoReceiver implements TrackInfoListener {

	private final Podcast20409 podcastActivity;
	private final AudioItem item;

	TrackInfoReceiver(Podcast20409 podcastActivity, AudioItem item) {
		this.podcastActivity = podcastActivity;
		this.item = item;
		
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev430593.app578365.TrackInfoListener#onTrackInfo(com.mivorio.dev430593.app578365.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed and its lookup cleared before dialog 2 opens with the new details.
		podcastActivity.removeDialog(3);
		podcastActivity.pendingTask = null;
		podcastActivity.pendingItem = null;
		
		podcastActivity.trackInfoTitle = item.title;
		// A null result still opens the dialog, showing only the item's own title and description.
		if (trackInfo != null) {
			podcastActivity.trackInfoArtist = trackInfo.artist;
			podcastActivity.trackInfoAlbum = trackInfo.album;
			podcastActivity.trackInfoYear = trackInfo.year;
		} else {
			podcastActivity.trackInfoArtist = "";
			podcastActivity.trackInfoAlbum = "";
			podcastActivity.trackInfoYear = "";
		}
		podcastActivity.trackInfoShoutcast = "";
		podcastActivity.trackInfoDescription = item.description;
		
		// Reset so the dialog for the new details opens at scroll position 0 rather than where the
		// last one was left.
		podcastActivity.trackInfoScrollY = 0;
		
		podcastActivity.showingTrackInfo = true;
		podcastActivity.showDialog(2);
	}
}
