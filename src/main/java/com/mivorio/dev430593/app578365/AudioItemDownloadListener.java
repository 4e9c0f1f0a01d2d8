/*
 * Receives the result of a remote track-info download for one audio item. On success the stream
 * info goes to Podcast21844.showTrackInfo.
 */
package com.mivorio.dev430593.app578365;

final class AudioItemDownloadListener implements RemoteTrackInfoTask.DownloadListener {

	final Podcast21844 podcast;
	final AudioItem item;

	AudioItemDownloadListener(Podcast21844 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
    public final void onDownloadComplete(StreamInfo streamInfo) {
	  	Podcast21844.showTrackInfo(podcast, item, streamInfo);
    }

	@Override
    public final void onDownloadError(String bufferedHtml, int reason) {
		// Any other reason code is ignored and leaves lastBadHtml unchanged.
		if (reason == -3 || reason == -1) {
            // Keep the received text for these error codes.
            podcast.lastBadHtml = bufferedHtml;
        }
	}
}
