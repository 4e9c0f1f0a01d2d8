/*
 * Passes stream info fetched for one item to the owning Podcast21918 for display. On failure with
 * response code -3 or -1, it keeps the returned stream text in outer.lastBadHtml.
 */
package com.mivorio.dev430593.app578365;

/**
 * Receives the stream information fetched for the selected item.
 */
final class Podcast21918$15 implements StreamInfoLoader.DownloadListener {
    final Podcast21918 outer;
    final AudioItem item;

    Podcast21918$15(Podcast21918 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        outer.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onFailure(String stream, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            outer.lastBadHtml = stream;
        }
    }
}
