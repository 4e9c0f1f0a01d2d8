package com.mivorio.dev430593.app578365;

final class Podcast20742$17 implements Runnable
	{
	private final Podcast20742  podcast;
	private final AudioItem     item;
	
	Podcast20742$17(final Podcast20742 podcast, final AudioItem item)
		{
		this.podcast = podcast;
		this.item = item;
		}

	@Override
	public final void run()
		{
		// Dismiss the dialog that was showing that we were getting
		// the info. The track info will replace it.
		podcast.removeDialog(3);
		podcast.dismissTrackInfoLoading();
		
	    // Set the track info fields.
		podcast.trackInfoTitle     = item.title;
		podcast.trackInfoArtist    = "";
		podcast.trackInfoAlbum     = "";
		podcast.trackInfoYear      = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

	    podcast.updateTrackInfoUi();
	    
	    podcast.showingTrackInfo = true;
	    podcast.refreshTrackInfoUi();

	    // Re-show and redraw the dialog.
	    podcast.showDialog(2);
		}
	}
