/*
 * Fills Podcast19740's track-info fields from a TrackInfo for one AudioItem, then shows dialog 2
 * after removing dialog 3.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19740$16 implements TrackInfoListener {
	final Podcast19740 podcast;
	final AudioItem item;

    Podcast19740$16(Podcast19740 podcast, AudioItem item) {
        this.podcast = podcast;
    	this.item = item;    
    }
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		podcast.removeDialog(3);
		Podcast19740.access$4700(podcast);
		
		podcast.trackInfoTitle = item.title;
		// Title and description always come from the item; artist, album and year become empty
		// strings when no TrackInfo arrived.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;			
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		// Called only after every track-info field has been set.
		Podcast19740.access$4500(podcast);

		podcast.showingTrackInfo = true;
		Podcast19740.access$4900(podcast);
		podcast.showDialog(2);		
	}	
}
