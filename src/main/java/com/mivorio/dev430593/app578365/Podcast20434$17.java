/*
 * Shows dialog 2 with only the item's title and description, after blanking the other metadata
 * fields and clearing the pending lookup.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20434$17 implements Runnable {
	final Podcast20434 owner;
	final AudioItem item;

	Podcast20434$17(final Podcast20434 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.pendingTask = null;
		owner.pendingItem = null;
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
