/*
 * Passes a successful stream-info result for the held audio item to Podcast19744.showTrackInfo,
 * and on failure may keep the response body in the activity's lastBadHtml.
 */
package com.mivorio.dev430593.app578365;

// Receives the stream info for an audio item, or keeps the failure text.
final class TrackDownloadListener implements StreamInfoDownloader.DownloadListener {
    final Podcast19744 activity;

    final AudioItem item;

    TrackDownloadListener(final Podcast19744 current,
                          final AudioItem audioItem) {
        super();
        this.activity = current;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final StreamInfo result) {
        Podcast19744.showTrackInfo(this.activity, this.item, result);
    }

    @Override
    public final void onFailure(final String body, final int errorCode) {
        // Only error codes -3 and -1 keep the body; any other code is ignored.
        if (errorCode == -3 || errorCode == -1)
            this.activity.lastBadHtml = body;
    }
}
