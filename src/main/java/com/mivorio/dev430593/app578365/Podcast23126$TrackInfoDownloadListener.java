/*
 * Passes the outcome of one item's stream info download to the activity. A completed download
 * shows that item's track info, and some errors store the returned text on the activity.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23126$TrackInfoDownloadListener implements DownloadListener {
    final Podcast23126 podcast;
    final AudioItem item;

    Podcast23126$TrackInfoDownloadListener(Podcast23126 podcast1, AudioItem item1) {
        super();
        podcast = podcast1;
        item = item1;
    }

    @Override
    public final void onDownloadComplete(StreamInfo info) {
        podcast.showTrackInfo(item, info);
    }

    @Override
    public final void onDownloadError(String shoutcastInfo, int trackInMillisecs) {
        // Only the -3 and -1 error codes keep the returned text; any other code is ignored.
        if (trackInMillisecs == -3 || trackInMillisecs == -1) {
            // Overwrites any earlier value. Nothing is shown to the user from here.
            podcast.lastBadHtml = shoutcastInfo;
        }
    }
}
