/*
 * Fills the track-info fields of Podcast23009 for one AudioItem and opens dialog 2 when details
 * arrive. The title and description always come from the item. Artist, album and year come from
 * the TrackInfo, or become empty strings when it is null, and the shoutcast field is always
 * cleared.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23009$16 implements TrackInfoListener {
    final Podcast23009 this$0;
    final AudioItem val$item;

    Podcast23009$16(Podcast23009 podcast, AudioItem item) {
        this$0 = podcast;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before any field is filled, and showingTrackInfo is set before
        // showDialog(2).
        this$0.removeDialog(3);
        Podcast23009.access$4700(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast23009.access$4500(this$0);
        this$0.showingTrackInfo = true;
        Podcast23009.access$4900(this$0);
        this$0.showDialog(2);
    }
}
