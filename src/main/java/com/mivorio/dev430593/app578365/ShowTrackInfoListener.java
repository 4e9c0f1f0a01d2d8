/*
 * Copies a track-info callback result and the item's title and description into Podcast19618's
 * track-info fields. It then removes dialog 3, hides the loading indicator and shows dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class ShowTrackInfoListener implements TrackInfoListener {
    final Podcast19618 podcast;
    final AudioItem item;

    ShowTrackInfoListener(Podcast19618 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.hideLoadingIndicator();
        podcast.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year blanked instead of
        // kept from an earlier track.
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
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.resetTrackInfoState();
        podcast.showDialog(2);
    }
}
