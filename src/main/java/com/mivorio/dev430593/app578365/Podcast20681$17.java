/*
 * Shows the track-info dialog with only the AudioItem's title and description, leaving artist,
 * album, year and shoutcast empty. It removes dialog 3 and calls dismissLoading, refreshes the
 * info views, then prepares and shows dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20681$17 implements Runnable {

    final Podcast20681 podcast;
    final AudioItem item;

    Podcast20681$17(Podcast20681 podcast, AudioItem audioitem) {
        this.podcast = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {

        podcast.removeDialog(3);
        Podcast20681.dismissLoading(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast20681.refreshTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        Podcast20681.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
    }

}
