/*
 * Fills the podcast's track-info fields from a TrackInfo result for one audio item. It then
 * removes dialog 3 and shows dialog 2 to display them.
 */
package com.mivorio.dev430593.app578365;

final class Podcast21844$TrackInfoDialogListener implements TrackInfoListener {

	final Podcast21844 podcast;
	final AudioItem item;

	Podcast21844$TrackInfoDialogListener(Podcast21844 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo ti) {
  	    podcast.removeDialog(3);
  	    Podcast21844.clearTrackInfo(podcast);

  	    podcast.trackInfoTitle = item.title;
  	    // A null result still opens the dialog, with empty artist, album and year.
  	    if (ti != null) {
  		    podcast.trackInfoArtist = ti.artist;
  		    podcast.trackInfoAlbum = ti.album;
  		    podcast.trackInfoYear = ti.year;
  		}
  	    else {
  		    podcast.trackInfoArtist = "";
  		    podcast.trackInfoAlbum = "";
  		    podcast.trackInfoYear = "";
  		}
  	    // The shoutcast field is always blank, whatever the result.
  	    podcast.trackInfoShoutcast = "";
  	    podcast.trackInfoDescription = item.description;
        Podcast21844.updateTrackInfoFields(podcast);
  	    podcast.showingTrackInfo = true;
        Podcast21844.showTrackInfoDialog(podcast);
  	    podcast.showDialog(2);
    }

}
