/*
 * Routes a remote track-info result for one captured audio item back to the owning Podcast19614:
 * stream info goes to showTrackInfo, and some error text is kept in lastBadHtml.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19614$15
    implements RemoteTrackInfoTask.DownloadListener
{
    final Podcast19614 this$0;
    final AudioItem audioItem;

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        this$0.showTrackInfo(audioItem, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // only these error codes keep the returned text
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    Podcast19614$15(Podcast19614 podcast19614, AudioItem audioitem)
    {
        this$0 = podcast19614;
        audioItem = audioitem;
    }
}
