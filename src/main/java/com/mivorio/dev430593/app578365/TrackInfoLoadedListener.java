package com.mivorio.dev430593.app578365;

/**
 * Shows the track info dialog with the loaded track info.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

	private final Podcast19739 owner;
	private final AudioItem item;

	TrackInfoLoadedListener(Podcast19739 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Missing track info still produces a dialog, with the artist, album and year fields left
	 * empty.
	 */
	@Override
	public final	void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is the download progress dialog
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Always show the title
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, because this path only fills in per-track tags.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.updateTrackInfo();
		// Dialog 2 is the track info dialog
		owner.showDialog(2);
	}
}
