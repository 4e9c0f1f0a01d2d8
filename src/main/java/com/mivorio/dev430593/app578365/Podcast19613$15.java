/*
 * Passes stream-expansion results for one AudioItem back to the Podcast19613 that owns this
 * listener.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19613$15 implements StreamInfoLoader.DownloadListener {
	final Podcast19613 podcast;
	final AudioItem audioItem;

	Podcast19613$15(Podcast19613 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onExpandResult(StreamInfo streamInfo) {
		Podcast19613.access$2700(podcast, audioItem, streamInfo);
	}

	@Override
	public final void onExpandError(String errMsg, int fallback) {
		// Only fallback codes -3 and -1 keep the error text in lastBadHtml; any other code leaves
		// it unchanged.
		if ((fallback == -3) || (fallback == -1))
			podcast.lastBadHtml = errMsg;
	}
}
