/*
 * Shows the track info dialog for one item with only its title and description filled and the
 * other fields blanked, after removing dialog 3.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23636$17 implements Runnable {

	Podcast23636$17(Podcast23636 podcast, AudioItem item)
	{
		owner = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Called after the fields are set and the views updated, in the same order as the listener
		// path.
		owner.prepareTrackInfo();
		owner.showDialog(2);
	}

	private final Podcast23636 owner;
	private final AudioItem item;
}
