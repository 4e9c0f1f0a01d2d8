/*
 * Passes the outcome of a remote track-info download to the podcast: a stream-info result is shown
 * for the captured item, while errors only store their message in some cases.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20742$15 implements RemoteTrackInfoTask.DownloadListener
	{
	private final Podcast20742  podcast;
	private final AudioItem     item;
	
	Podcast20742$15(final Podcast20742  podcast, final AudioItem item)
		{
		this.podcast = podcast;
		this.item = item;
		}

	@Override
	public final void onStreamInfo(StreamInfo result)
		{
		podcast.showTrackInfo(item, result);
		}	

	@Override
	public final void onError(String message, int errorCode)
		{
		// Any other error code is ignored, leaving lastBadHtml unchanged.
		if (errorCode == -3 || errorCode == -1)
			{
            // Remember the message that came with these two errors
			podcast.lastBadHtml = message;
			}
		}
	}
