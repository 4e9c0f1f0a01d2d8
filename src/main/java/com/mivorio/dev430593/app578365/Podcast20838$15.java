/*
 * Passes a successful stream-info download for the captured item to the podcast's showTrackInfo;
 * on error it keeps the returned data in lastHtml only for codes -3 and -1 and ignores other
 * codes.
 */
package com.mivorio.dev430593.app578365;

/**
 * Inner class implementing RemoteTrackInfoTask.DownloadListener
 */
final class Podcast20838$15 implements RemoteTrackInfoTask.DownloadListener {
	final Podcast20838 podcast;
	final AudioItem item;

	Podcast20838$15(Podcast20838 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadSuccess(StreamInfo result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String data, int code) {
		if(code == -3
				|| code == -1)
			podcast.lastHtml = data;
	}
}
