/*
 * Callback that fills the podcast's track info fields from a lookup result. It clears the pending
 * task and item, resets the scroll position, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20407$16 implements TrackInfoListener {
    final Podcast20407 podcast;
    final AudioItem item;

    Podcast20407$16(Podcast20407 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked. The title and
        // description always come from the item.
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
