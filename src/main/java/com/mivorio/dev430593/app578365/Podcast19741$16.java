/*
 * Fills the owner's track info when it arrives: removes dialog 3, resets, takes title and
 * description from the audio item, clears the Shoutcast field, refreshes, sets showingTrackInfo,
 * updates the view and shows dialog 2.
 */
package com.mivorio.dev430593.app578365;

final
class Podcast19741$16  implements TrackInfoListener {
    final Podcast19741 owner;
    final AudioItem item;

    Podcast19741$16(Podcast19741 podcast, AudioItem audioItem) {
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Podcast19741.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast19741.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        Podcast19741.updateTrackInfoView(owner);
        owner.showDialog(2);
    }
}
