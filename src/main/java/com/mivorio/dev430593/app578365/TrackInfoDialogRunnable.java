/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast, after removing dialog 3.
 */
package com.mivorio.dev430593.app578365;

final class TrackInfoDialogRunnable implements Runnable {
    final Podcast19618 podcast;
    final AudioItem item;

    TrackInfoDialogRunnable(Podcast19618 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.hideLoadingIndicator();
        // Here state is reset before the fields are filled, while ShowTrackInfoListener resets
        // after updating the views.
        podcast.resetTrackInfoState();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
