/*
 * Shows track info for one AudioItem when there is no lookup result: only the title and
 * description come from the item, and the other fields are emptied before dialog 2 is shown.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19740$17 implements Runnable {
	final Podcast19740 podcast;
    final AudioItem item;
	
    Podcast19740$17(Podcast19740 podcast, AudioItem item) {
        this.podcast = podcast;
    	this.item = item;
	}

    @Override
    public final void run() {
		podcast.removeDialog(3);
		Podcast19740.access$4700(podcast);
		
		// Unlike the TrackInfoListener path, this call comes before the fields are set.
		Podcast19740.access$4900(podcast);
		
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		Podcast19740.access$4500(podcast);
		
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
