/*
 * Called when track info arrives: removes dialog 3, clears trackInfoTask and pendingTrackItem,
 * fills the podcast's track-info fields and shows dialog 2. Title and description always come from
 * the AudioItem; artist, album and year come from trackInfo, or become empty strings when it is
 * null. Shoutcast is always empty and the scroll position resets to 0.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20681$16 implements TrackInfoListener {

    final Podcast20681 podcast;
    final AudioItem item;

    Podcast20681$16(Podcast20681 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingTrackItem = null;
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

}
