/*
 * Runnable that removes the getting-track-info dialog and shows the track info dialog for one
 * item. Title and description come from the item, and artist, album, year and shoutcast fields are
 * blanked.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20407$17 implements Runnable {
    final Podcast20407 podcast;
    final AudioItem item;

    Podcast20407$17(Podcast20407 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(R.id.dialog_getting_track_info);
        Podcast20407.access$4700(podcast);
        Podcast20407.access$4900(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast20407.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(R.id.dialog_track_info);
    }
}
