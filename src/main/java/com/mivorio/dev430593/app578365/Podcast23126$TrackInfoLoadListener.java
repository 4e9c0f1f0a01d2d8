/*
 * Track-info callback for one AudioItem that closes dialog 3 and clears the old info. It then
 * fills Podcast23126's track-info fields: artist, album and year come from the result, or empty
 * strings when the result is null, and the title and description come from the item. Last, it
 * binds the views, refreshes the menu and shows dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23126$TrackInfoLoadListener implements TrackInfoListener {
    final Podcast23126 podcast;
    final AudioItem item;

    Podcast23126$TrackInfoLoadListener(Podcast23126 podcast1, AudioItem item1) {
        super();
        podcast = podcast1;
        item = item1;
    }

    @Override
    public final void onTrackInfo(TrackInfo info1) {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;

        if (info1 != null) {
            podcast.trackInfoArtist = info1.artist;
            podcast.trackInfoAlbum = info1.album;
            podcast.trackInfoYear = info1.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.bindTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.refreshTrackInfoMenu();
        podcast.showDialog(2);
    }
}
