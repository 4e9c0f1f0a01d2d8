/*
 * Shows track info for an audio item using only its title and description, blanking artist, album,
 * year and Shoutcast, with the same steps as the null-TrackInfo case of Podcast19741$16: remove
 * dialog 3, reset, refresh, update the view, show dialog 2.
 */
package com.mivorio.dev430593.app578365;

final
class Podcast19741$17  implements Runnable {
    final Podcast19741 owner;
    final AudioItem item;

    Podcast19741$17(Podcast19741 podcast, AudioItem audioItem) {
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast19741.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast19741.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        Podcast19741.updateTrackInfoView(owner);
        owner.showDialog(2);
    }
}
