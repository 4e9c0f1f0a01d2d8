/*
 * Receives the outcome of a stream info download for one audio item: success hands the info and
 * item to the activity for display, while only error codes -3 and -1 keep the returned HTML on the
 * activity's lastErrorHtml, and any other code is ignored.
 */
package com.mivorio.dev430593.app578365;

/**
 * Track info downloaded event listener.
 */
final class Podcast20409$TrackInfoDownloadListener implements StreamInfoDownloader.DownloadListener {

	private final Podcast20409 podcastActivity;
	private final AudioItem item;

	Podcast20409$TrackInfoDownloadListener(Podcast20409 podcastActivity, AudioItem item) {
		this.podcastActivity = podcastActivity;
		this.item = item;
		
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev430593.app578365.StreamInfoDownloader.DownloadListener#onStreamInfo(com.mivorio.dev430593.app578365.StreamInfo)
	 */
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		podcastActivity.showTrackInfo(item, streamInfo);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev430593.app578365.StreamInfoDownloader.DownloadListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String html, int code) {
		// Only these two codes store the HTML; others leave lastErrorHtml unchanged.
		if (code == -3 || code == -1) {
			podcastActivity.lastErrorHtml = html;
		}
	}
}
