package com.mivorio.dev430593.app578365;

/**
 * An episode download listener used to track a download of a given episode.
 */
final class Podcast21767$EpisodeDownloadListener implements Downloader.DownloadListener {
    /**
     * The episode the listener is listening for.
     */
    final AudioItem item;

    /**
     * Creates a new listener listening for this item.
     * @param theItem the item to listen for.
     */
    Podcast21767$EpisodeDownloadListener(final Podcast21767 podcast, final AudioItem theItem) {
    	// The podcast activity is kept so the result can be passed back to it.
    	this.podcast = podcast;
        item = theItem;
    }

    /**
     * Passes the finished download on to the podcast activity.
     * @param result The result of the download.
     */
    @Override
    public final void onDownloadComplete(final DownloadResult result) {
    	// The finished download result is handed to the activity's own handler together with the
    	// episode.
    	Podcast21767.access$2700(podcast, item, result);
    }

    /**
     * Something happened while downloading the file.
     * @param url The url that failed.
     * @param response The error response that was returned.
     */
    @Override
    public final void onDownloadFailed(
            final String url,
            final int response) {
        // Remember the url only for error codes -3 and -1.
        if (response == -3 ||
        	response == -1) {
            // Other failure codes leave the last stored url unchanged.
            podcast.lastBadHtml = url;
        }
    }
    
    final Podcast21767 podcast;
}
