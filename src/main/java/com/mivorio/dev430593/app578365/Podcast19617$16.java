/*
 * Track-info callback that removes dialog 3, clears the stored state, fills the track fields from
 * the item and the result, refreshes the views and menu, then shows dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19617$16 implements TrackInfoListener {

    final Podcast19617 podcast;

    final AudioItem item;

    Podcast19617$16(Podcast19617 podcast2, AudioItem audioitem) {
        podcast = podcast2;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(3);
        Podcast19617.clearTrackInfoState(podcast);
        podcast.trackInfoTitle = item.title;
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        Podcast19617 podcast1 = podcast;
        java.lang.String s = "";
        podcast1.trackInfoShoutcast = s;
        podcast1.trackInfoDescription = item.description;
        Podcast19617.updateTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        Podcast19617.refreshMenuState(podcast);
        podcast.showDialog(2);
    }
}
