/*
 * Download listener bound to one Podcast20367 and one AudioItem. On success it passes the item and
 * its StreamInfo to Podcast20367.access$2700. On failure it stores the returned HTML in
 * owner.lastBadHtml, but only for codes -3 and -1.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20367$15 implements RemoteTrackInfoTask.DownloadListener
{
    Podcast20367$15( Podcast20367 podcast, AudioItem audioItem )
    {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onDownloaded( final StreamInfo info )
    {
        Podcast20367.access$2700( owner, item, info );
        return;
    }

    @Override
    public final void onDownloadFailed( final String html, final int code )
    {
        if ( code != -3 )
        {
            if ( code != -1 )
            {
                return;
            }
        }

        owner.lastBadHtml = html;
        return;
    }

    final Podcast20367 owner;
    final AudioItem item;
}
