/*
 * Receives track info for one AudioItem and fills the Podcast20406 display fields. Title and
 * description come from the item; artist, album and year come from the info, or are blank when it
 * is null. It then rebuilds the HTML from those fields, unregisters the status receiver, and shows
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev430593.app578365;

final class TrackInfoDisplayListener implements TrackInfoListener {
	final Podcast20406 podcast;
	final AudioItem item;

	TrackInfoDisplayListener(Podcast20406 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		podcast.stopDownload();
		podcast.trackInfoTitle = item.title;
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoHtml();
		podcast.showingTrackInfo = true;
		podcast.unregisterStatusReceiver();
		podcast.showDialog(2);	
	}
}
