/*
 * Passes stream info for one episode to the podcast's static handler. On error it keeps the
 * message only for codes -3 and -1.
 */
package com.mivorio.dev430593.app578365;

final class EpisodeDownloadListener implements StreamInfoFetcher.DownloadListener {
	
	final Podcast19743 podcast;
	final AudioItem item;
	
	EpisodeDownloadListener(final Podcast19743 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo _sinfo) {
		Podcast19743.handleStreamInfo(podcast, item, _sinfo);
	}
	
	@Override
	public final void onError(final String message, final int code) {
		// Any other code is dropped without being recorded.
		if ((code == -3) || (code == -1)) {
			podcast.streamErrorMessage = message;
		}
	}
}
