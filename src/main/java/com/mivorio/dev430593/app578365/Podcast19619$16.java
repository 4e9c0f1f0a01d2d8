/*
 * Shows the track-info dialog for one AudioItem once a TrackInfoListener result arrives. It
 * removes dialog 3 and calls access$4700, then fills the Podcast19619 trackInfo fields from the
 * item and the TrackInfo. Finally it calls access$4500, sets showingTrackInfo, calls access$4900
 * and shows dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19619$16 implements com.mivorio.dev430593.app578365.TrackInfoListener {
    final AudioItem val$item;
    final Podcast19619 this$0;

    Podcast19619$16(Podcast19619 podcast19619, AudioItem audioitem) {
        this$0 = podcast19619;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Podcast19619.access$4700(this$0);

        this$0.trackInfoTitle = val$item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year left blank; the
        // shoutcast field is cleared in both cases.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
            this$0.trackInfoShoutcast = "";
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
        }
        this$0.trackInfoDescription = val$item.description;

        Podcast19619.access$4500(this$0);

        this$0.showingTrackInfo = true;
        Podcast19619.access$4900(this$0);
        this$0.showDialog(2);
    }
}
