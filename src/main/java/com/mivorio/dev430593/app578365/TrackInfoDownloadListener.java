/*
 * Passes a finished track-info download to Podcast19618.showTrackInfo together with the item.
 */
package com.mivorio.dev430593.app578365;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Podcast19618 podcast;
    final AudioItem item;

    TrackInfoDownloadListener(Podcast19618 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String result, int errorCode) {
        // Only error codes -3 and -1 store the returned text in lastBadHtml; any other error is
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            podcast.lastBadHtml = result;
        }
    }
}
