/*
 * Stream-info callback for one screen and item: received info goes to showTrackInfo, and error
 * codes -3 and -1 store their HTML in lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19617$15 implements StreamInfoFetcher.DownloadListener {

    final Podcast19617 podcast;

    final AudioItem item;

    Podcast19617$15(Podcast19617 podcast2, AudioItem audioitem) {
        podcast = podcast2;
        item = audioitem;
    }

    @Override
    public final void onStreamInfoReceived(StreamInfo info) {
        Podcast19617.showTrackInfo(podcast, item, info);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
