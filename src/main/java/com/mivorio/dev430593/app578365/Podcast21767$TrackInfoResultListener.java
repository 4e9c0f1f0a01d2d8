package com.mivorio.dev430593.app578365;

/**
 * Track Info listener that displays the track information to the screen.
 */
final class Podcast21767$TrackInfoResultListener implements TrackInfoListener {
    /**
     * The item whose track info was being checked.
     */
    final AudioItem item;

    /**
     * Creates a new TrackInfoResultListener to display the results of the TrackInfo.
     * @param theItem the item whose track info was being checked.
     */
    Podcast21767$TrackInfoResultListener(final Podcast21767 podcast, final AudioItem theItem) {
    	this.podcast = podcast;
        item = theItem;
    }

    /**
     * Displays the track information.
     * @param value the track information that was read, or null.
     */
    @Override
    public final void onTrackInfo(final TrackInfo value) {
        // Dialog 3 is the loading dialog; it is removed before dialog 2 is shown.
        podcast.removeDialog(3);
		Podcast21767.access$4700(podcast);
        podcast.trackInfoTitle = item.title;
        if (value != null) {
        	podcast.trackInfoArtist = value.artist;
            podcast.trackInfoAlbum = value.album;
            podcast.trackInfoYear = value.year;
        } else {
        	// When no track info was read, the fields are cleared to empty strings so older values
        	// are not shown.
        	podcast.trackInfoArtist = "";
        	podcast.trackInfoAlbum = "";
        	podcast.trackInfoYear = "";
        }
    	podcast.trackInfoShoutcast = "";
    	podcast.trackInfoDescription = item.description;
        Podcast21767.access$4500(podcast);
        // The flag is set before the dialog is shown.
        podcast.showingTrackInfo = true;
        Podcast21767.access$4900(podcast);
        podcast.showDialog(2);
    }

    private Podcast21767 podcast;
}
