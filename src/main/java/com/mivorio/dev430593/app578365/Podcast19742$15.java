/*
 * Download listener for one AudioItem of a Podcast19742. Stream info is passed with the item to
 * Podcast19742.access$2700, and an error message is kept in lastErrorMessage only for request
 * states -3 and -1; other states leave it unchanged.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19742$15 implements RemoteTrackInfoTask.DownloadListener {
    final Podcast19742 podcast;
    final AudioItem item;

    Podcast19742$15(Podcast19742 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo trackInfo) {
        Podcast19742.access$2700(this.podcast, this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int requestState) {
        if (requestState == -3 || requestState == -1) {
            this.podcast.lastErrorMessage = message;
        }

    }
}
