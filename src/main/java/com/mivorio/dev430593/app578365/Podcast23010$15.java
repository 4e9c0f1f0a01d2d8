/*
 * Receives the outcome of a RemoteTrackInfoTask for one AudioItem, passing the stream info to
 * podcast.showTrackInfo and keeping the error string in lastBadHtml for codes -3 and -1.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23010$15
implements RemoteTrackInfoTask.DownloadListener
{
	final Podcast23010 podcast;
	final AudioItem item;

	Podcast23010$15(Podcast23010 podcast, AudioItem audioitem)
	{
		this.podcast = podcast;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(StreamInfo streaminfo)
	{
		podcast.showTrackInfo(item, streaminfo);
	}

	@Override
	public final void onTrackError(String s, int i)
	{
		if(i == -3 || i == -1)
			podcast.lastBadHtml = s;
	}
}
