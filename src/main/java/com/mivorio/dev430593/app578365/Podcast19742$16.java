/*
 * Fills the track info fields of a Podcast19742 from a TrackInfo result and shows dialog 2 after
 * removing dialog 3. The title and description always come from the AudioItem; artist, album and
 * year come from info, or become empty strings when info is null, and the Shoutcast field is
 * always cleared.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19742$16 implements TrackInfoListener {
    final Podcast19742 podcast;
    final AudioItem item;

    Podcast19742$16(Podcast19742 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.podcast.removeDialog(3);
        Podcast19742.access$4700(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        if (info != null) {
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }

        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast19742.access$4500(this.podcast);
        // showingTrackInfo is set before access$4900 and showDialog run.
        this.podcast.showingTrackInfo = true;
        Podcast19742.access$4900(this.podcast);
        this.podcast.showDialog(2);
    }
}
