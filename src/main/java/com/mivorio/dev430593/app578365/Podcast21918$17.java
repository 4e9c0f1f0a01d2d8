/*
 * Shows track info for one item using only its title and description, with artist, album, year and
 * shoutcast cleared. The steps match Podcast21918$16 with a null TrackInfo, except that here the
 * panel is shown before the text is applied.
 */
package com.mivorio.dev430593.app578365;

final class Podcast21918$17 implements Runnable {
    final Podcast21918 outer;
    final AudioItem item;

    Podcast21918$17(Podcast21918 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfoViews();
        outer.showTrackInfoPanel();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
