/*
 * Shows track info for the item without a lookup result: title and description come from the item,
 * the other fields are emptied, and dialog 2 replaces dialog 3; track-info mode is entered before
 * the fields are set.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23638$17 implements Runnable
{
	final Podcast23638 outer;

	final AudioItem item;

	Podcast23638$17(Podcast23638 podcast23638, AudioItem audioitem)
	{
		super();
		outer = podcast23638;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.cleanUpTrackInfo();
		outer.enterTrackInfoMode();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setUpTrackImageView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
