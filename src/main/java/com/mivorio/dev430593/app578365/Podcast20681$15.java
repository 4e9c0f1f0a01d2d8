/*
 * Listener for a stream-info download about one AudioItem: a result is passed with the item to
 * Podcast20681.showTrackInfo, and an error with code -3 or -1 stores its text in lastBadHtml while
 * other codes are ignored.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20681$15 implements StreamInfoFetcher.DownloadListener {

    final Podcast20681 podcast;
    final AudioItem item;

    Podcast20681$15(Podcast20681 podcast, AudioItem audioitem) {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void onDownloadResult(StreamInfo streaminfo) {

        Podcast20681.showTrackInfo(podcast, item, streaminfo);
    }

    @Override
    public final void onDownloadError(String s, int i) {

        if (i == -3 ||
                i == -1) {
            podcast.lastBadHtml = s;
        }
    }

}
