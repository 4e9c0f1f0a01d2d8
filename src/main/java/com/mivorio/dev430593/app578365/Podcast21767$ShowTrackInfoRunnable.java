package com.mivorio.dev430593.app578365;

/**
 * A runnable for showing Track Info to the screen.
 */
final class Podcast21767$ShowTrackInfoRunnable implements Runnable {
    /**
     * The item whose track info is being shown.
     */
    final AudioItem item;

    /**
     * Creates a new item for showing track info.
     * @param theItem the item to show.
     */
    Podcast21767$ShowTrackInfoRunnable(final Podcast21767 podcast, final AudioItem theItem) {
    	this.podcast = podcast;
        item = theItem;
    }

    /**
     * Removes dialog id 3, and shows dialog id 2 with the item's track info.
     */
    @Override
    public final void run() {
        // This shows only the title and description, with the other fields blanked, for use when
        // no track info is read.
        podcast.removeDialog(3);
		Podcast21767.access$4700(podcast);
        Podcast21767.access$4900(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
    	podcast.trackInfoShoutcast = "";
    	podcast.trackInfoDescription = item.description;
        Podcast21767.access$4500(podcast);
    	podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    private Podcast21767 podcast;
}
