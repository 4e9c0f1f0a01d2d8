/*
 * Shows track info using only the item's title and description: it removes dialog 3, clears the
 * state, blanks the other fields, updates the views and shows dialog 2; the menu is refreshed
 * before the fields are set.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19617$17 implements Runnable {

    final Podcast19617 podcast;

    final AudioItem item;

    Podcast19617$17(Podcast19617 podcast2, AudioItem audioitem) {
        podcast = podcast2;
        item = audioitem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast19617.clearTrackInfoState(podcast);
        Podcast19617.refreshMenuState(podcast);
        podcast.trackInfoTitle = item.title;
        Podcast19617 podcast1 = podcast;
        java.lang.String s = "";
        podcast1.trackInfoArtist = s;
        podcast1.trackInfoAlbum = s;
        podcast1.trackInfoYear = s;
        podcast1.trackInfoShoutcast = s;
        podcast1.trackInfoDescription = item.description;
        Podcast19617.updateTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
