/*
 * Receives results from a RemoteTrackInfoTask for one audio item. Stream info is passed to the
 * activity's showTrackInfo along with that item, and for status codes -3 or -1 the returned HTML
 * is kept in the activity's lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev430593.app578365;

final class Podcast30481$15
    implements RemoteTrackInfoTask.DownloadListener {
    final Podcast30481 podcast;
    final AudioItem audioItem;

    Podcast30481$15(Podcast30481 mainActivity, AudioItem audioItem) {
        this.podcast = mainActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        podcast.showTrackInfo(audioItem, streamInfo);
    }

    @Override
    public final void onStatus(String camHtml, int responseCode) {
        if (responseCode == -3 ||
            responseCode == -1) {
            podcast.lastBadHtml = camHtml;
        }
    }
}
