/*
 * Fills the owner's track-info fields from the item and the fetched TrackInfo, applies the text,
 * then shows the panel and dialog 2.
 */
package com.mivorio.dev430593.app578365;

/**
 * Shows the track info dialog for the selected item once its track information has been fetched.
 */
final class Podcast21918$16 implements TrackInfoListener {
    final Podcast21918 outer;
    final AudioItem item;

    Podcast21918$16(Podcast21918 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {

        // Dialog 3 is removed and the views are reset before any field is filled.
        outer.removeDialog(3);
        outer.resetTrackInfoViews();

        outer.trackInfoTitle = item.title;
        // With a null TrackInfo, artist, album and year are left empty, and the dialog still opens
        // with the item's title and description.
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showTrackInfoPanel();
        outer.showDialog(2);
    }
}
