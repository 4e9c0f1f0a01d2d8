/*
 * Handles the stream-info download for one audio item: on success it passes the outer
 * Podcast23638, the item and the result to Podcast23638.access$2700, and on error code -3 or -1 it
 * stores the error string in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23638$15 implements StreamInfoDownloader.DownloadListener
{
	final Podcast23638 outer;

	final AudioItem item;

    Podcast23638$15(Podcast23638 podcast23638, AudioItem audioitem)
    {
        super();
        outer = podcast23638;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(StreamInfo streaminfo)
    {
        Podcast23638.access$2700(outer, item, streaminfo);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
