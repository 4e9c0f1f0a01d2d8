/*
 * Listener for one Podcast21766 and one AudioItem that passes stream info for that item to the
 * owner and keeps HTML from certain download statuses.
 */
package com.mivorio.dev430593.app578365;

final class Podcast21766$15 implements RemoteTrackInfoTask.DownloadListener {
	final Podcast21766 owner;
	final AudioItem audioItem;

	Podcast21766$15(Podcast21766 podcast21766, AudioItem audioItem2) {
		super();

		owner = podcast21766;
		audioItem = audioItem2;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Podcast21766.access$2700(owner, audioItem, streamInfo);
	}

	@Override
	public final void onDownloadStatus(String html, int status) {
		// Only statuses -3 and -1 store the HTML in lastBadHtml; every other status is ignored.
		if (status == -3 || status == -1) {
			owner.lastBadHtml = html;
		}
	}
}
