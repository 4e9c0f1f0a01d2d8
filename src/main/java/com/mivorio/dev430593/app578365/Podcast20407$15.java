/*
 * Listener for one audio item. It passes received stream info to the podcast's showTrackInfo and
 * keeps the HTML from error codes -3 and -1 in lastBadHtml.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20407$15 implements RemoteTrackInfoTask.DownloadListener {
    final Podcast20407 podcast;
    final AudioItem item;

    Podcast20407$15(Podcast20407 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo data) {
        this.podcast.showTrackInfo(this.item, data);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Any other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            podcast.lastBadHtml = html;
        }
    }
}
