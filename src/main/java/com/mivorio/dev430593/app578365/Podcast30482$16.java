/*
 * Track-info callback: it closes dialog 3 and the progress dialog, copies the item's title and
 * description and the info's artist, album and year into the activity, then refreshes and shows
 * the track-info panel and dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast30482$16 implements TrackInfoListener {
    final AudioItem audioItem;
    final Podcast30482 this$0;

    Podcast30482$16(Podcast30482 podcast30482, AudioItem audioItem) {
        this.this$0 = podcast30482;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Podcast30482.hideProgressDialog(this.this$0);
        this.this$0.trackTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // The shoutcast field is always cleared, because this path has no source for it.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.audioItem.description;
        Podcast30482.refreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        Podcast30482.showTrackInfoPanel(this.this$0);
        this.this$0.showDialog(2);
    }
}
