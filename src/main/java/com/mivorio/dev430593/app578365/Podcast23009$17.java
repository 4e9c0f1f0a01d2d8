/*
 * Shows the item's track info without any TrackInfo: it removes dialog 3, takes the title and
 * description from the item, clears artist, album, year and shoutcast, sets showingTrackInfo and
 * opens dialog 2. Here access$4900 runs before the fields are filled.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23009$17 implements Runnable {
    final Podcast23009 this$0;
    final AudioItem val$item;

    Podcast23009$17(Podcast23009 podcast, AudioItem item) {
        this$0 = podcast;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Podcast23009.access$4700(this$0);
        Podcast23009.access$4900(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast23009.access$4500(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
