/*
 * Passes the stream info for one audio item to the owner's track info dialog, and on error codes
 * -3 or -1 stores the returned HTML in the owner's lastBadHtml.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23636$15 implements RemoteTrackInfoTask.DownloadListener {

	Podcast23636$15(Podcast23636 podcast, AudioItem item)
	{
		owner = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		owner.showTrackInfoDialog(item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Other error codes leave lastBadHtml unchanged.
		if(errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = html;
	}

	private final Podcast23636 owner;
	private final AudioItem item;
}
