package com.mivorio.dev430593.app578365;

final class Podcast23636$15 implements RemoteTrackInfoTask.DownloadListener {

	Podcast23636$15(Podcast23636 podcast, AudioItem audioitem)
	{
		owner = podcast;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		owner.showTrackInfoDialog(item, streaminfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep the returned text for later use; other codes are
		// ignored.
		if(i == -3 || i == -1)
			owner.lastBadHtml = s;
	}

	private final Podcast23636 owner;
	private final AudioItem item;
}
