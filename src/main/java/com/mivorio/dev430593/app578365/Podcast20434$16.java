/*
 * Ends a track-info lookup by clearing the owner's pending task, filling its track-info fields and
 * showing dialog 2 in place of dialog 3.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20434$16 implements TrackInfoListener {
	final Podcast20434 owner;
	final AudioItem item;

	Podcast20434$16(final Podcast20434 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		owner.pendingTask = null;
		owner.pendingItem = null;
		
		owner.trackInfoTitle = item.title;
		// Without track info the fields are blanked, so values from an earlier item do not show.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position is reset so each item's info opens at the top.
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
