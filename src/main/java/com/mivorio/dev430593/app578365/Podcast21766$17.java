/*
 * Removes dialog 3 and shows dialog 2 for one audio item with only its title and description,
 * leaving the artist, album, year and shoutcast fields empty.
 */
package com.mivorio.dev430593.app578365;

final class Podcast21766$17 implements Runnable {
	final Podcast21766 owner;
	final AudioItem audioItem;

	Podcast21766$17(Podcast21766 podcast21766, AudioItem audioItem2) {
		super();

		owner = podcast21766;
		audioItem = audioItem2;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Podcast21766.access$4700(owner);
		Podcast21766.access$4900(owner);
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		Podcast21766.access$4500(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
