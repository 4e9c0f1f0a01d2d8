/*
 * Shows the track-info dialog for an AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast empty. Unlike Podcast19619$16, it calls access$4900 before the
 * fields are set rather than after access$4500.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19619$17 implements Runnable {
    final AudioItem val$item;
    final Podcast19619 this$0;

    Podcast19619$17(Podcast19619 podcast19619, AudioItem audioitem) {
        this$0 = podcast19619;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Podcast19619.access$4700(this$0);

        Podcast19619.access$4900(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        Podcast19619.access$4500(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
