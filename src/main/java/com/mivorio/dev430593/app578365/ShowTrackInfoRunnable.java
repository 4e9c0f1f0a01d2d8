package com.mivorio.dev430593.app578365;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	private final	Podcast19739 owner;

	private final AudioItem item;
	
	ShowTrackInfoRunnable(Podcast19739 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Shown when no downloaded info is available; only the item's own title and description are
	 * filled in.
	 */
	@Override
	public final void run() {
		// Remove the download dialog
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Always show the title
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.updateTrackInfo();
		// Show the track info dialog
		owner.showDialog(2);
	}
}
