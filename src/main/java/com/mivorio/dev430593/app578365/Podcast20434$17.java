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
		
		Podcast20434.access$4700(owner);
		
		Podcast20434.access$4900(owner);
		
		owner.trackInfoTitle = item.title;
		// Fallback that shows only the item's own title and description, clearing the fields from
		// any earlier track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Podcast20434.access$4500(owner);
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
