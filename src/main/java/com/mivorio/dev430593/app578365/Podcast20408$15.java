/*
 * Handles the result of a remote track-info download for one item: stream info goes to the
 * podcast's showTrackInfo together with that item, while errors only record the returned HTML.
 */
package com.mivorio.dev430593.app578365;

/**
 * Listener for a remote track-info download for the item.
 */
final class Podcast20408$15 implements RemoteTrackInfoTask.DownloadListener {
    final Podcast20408 podcast;
    final AudioItem item;
    
    Podcast20408$15(Podcast20408 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

            @Override
            public final void onError(String html, int errorCode)
            {
                // Only codes -1 and -3 keep the HTML in lastBadHtml; any other code is ignored.
                switch(errorCode)
                {
                default:
                    break;

                case -3:
					podcast.lastBadHtml = html;
					break;
                case -1: 
					podcast.lastBadHtml = html;
					break;
                }
            }

            @Override
            public final void onStreamInfo(StreamInfo streamInfo)
            {
                podcast.showTrackInfo(item, streamInfo);
            }
}
