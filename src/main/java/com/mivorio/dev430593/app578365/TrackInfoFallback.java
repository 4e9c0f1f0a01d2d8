/*
 * Runnable that swaps progress dialog 3 for dialog 2 after stopping track info refresh, filling
 * the fields from the audio item's own title and description only.
 */
package com.mivorio.dev430593.app578365;

// Shows the track info dialog with only the audio item's own title and description.
final class TrackInfoFallback implements Runnable {
    final Podcast19744 activity;

    final AudioItem item;

    TrackInfoFallback(final Podcast19744 current,
                      final AudioItem audioItem) {
        super();
        this.activity = current;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Podcast19744.clearTrackInfo(this.activity);
        Podcast19744.stopTrackInfoRefresh(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings, so no value from an earlier
        // track is shown.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Podcast19744.updateTrackInfoView(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
