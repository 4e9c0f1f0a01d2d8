/*
 * Closes dialog 3, clears the track info and refills it from one audio item, binds it to the views
 * and opens dialog 2 with the showing flag set.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23126$ShowTrackInfoRunnable implements Runnable {
    final Podcast23126 podcast;
    final AudioItem item;

    Podcast23126$ShowTrackInfoRunnable(Podcast23126 podcast1, AudioItem item1) {
        super();
        podcast = podcast1;
        item = item1;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // Refreshes the menu here before the fields are set, whereas
        // Podcast23126$TrackInfoLoadListener refreshes it after binding.
        podcast.refreshTrackInfoMenu();
        podcast.trackInfoTitle = item.title;
        // This runnable holds only the item, so the fields that come from downloaded info are set
        // to empty strings.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Binding runs only after all six fields are assigned.
        podcast.bindTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
