/*
 * Listener that closes dialog 3, fills the track info fields from the audio item's title and
 * description plus artist, album and year from the loaded TrackInfo, then opens dialog 2.
 */
package com.mivorio.dev430593.app578365;

// Fills in the track info dialog from the loaded track info.
final class TrackInfoLoadListener implements TrackInfoListener {
    final Podcast19744 activity;

    final AudioItem item;

    TrackInfoLoadListener(final Podcast19744 current,
                          final AudioItem audioItem) {
        super();
        this.activity = current;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.activity.removeDialog(3);
        Podcast19744.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null info gives blank artist, album and year, matching what TrackInfoFallback shows.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // No shoutcast text is taken from a TrackInfo, so it is always blank on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Podcast19744.updateTrackInfoView(this.activity);
        this.activity.showingTrackInfo = true;
        // Refresh is stopped after the view update here, whereas TrackInfoFallback stops it before
        // filling the fields.
        Podcast19744.stopTrackInfoRefresh(this.activity);
        this.activity.showDialog(2);
    }
}
