/*
 * Runnable that shows dialog 2 for an AudioItem without track details: after removing dialog 3 it
 * keeps only the item's title and description and blanks the artist, album, year and Shoutcast
 * fields. Unlike Podcast19742$16, it calls access$4900 before filling the fields.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19742$17 implements Runnable {
    final Podcast19742 podcast;
    final AudioItem item;

    Podcast19742$17(Podcast19742 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast19742.access$4700(this.podcast);
        Podcast19742.access$4900(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast19742.access$4500(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
