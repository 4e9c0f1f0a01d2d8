/*
 * Download callback tied to one podcast and audio item: a finished download hands its stream info
 * to the podcast's track-info display, and some errors keep the returned HTML.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20406$TrackInfoDownloadListener implements RemoteFileTask.DownloadListener {
	final Podcast20406 podcast;
	final AudioItem item;

	Podcast20406$TrackInfoDownloadListener(Podcast20406 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(StreamInfo streamInfo) {
		podcast.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onDownloadError(String html, int fileSize) {
		// Only error sizes -1 and -3 keep the returned HTML for later display.
		if ((fileSize == -3) || (fileSize == -1))  { 
			// Overwrites any earlier stored HTML; other error sizes leave it as it was.
			podcast.lastBadHtml = html;
		}
	}
}
