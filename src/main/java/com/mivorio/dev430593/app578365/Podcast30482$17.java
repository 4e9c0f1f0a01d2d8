/*
 * Runnable fallback that shows the track-info panel and dialog 2 using only the audio item's title
 * and description, blanking artist, album, year and shoutcast.
 */
package com.mivorio.dev430593.app578365;

final class Podcast30482$17 implements Runnable {
    final AudioItem audioItem;
    final Podcast30482 this$0;

    Podcast30482$17(Podcast30482 podcast30482, AudioItem audioItem) {
        this.this$0 = podcast30482;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Podcast30482.hideProgressDialog(this.this$0);
        Podcast30482.showTrackInfoPanel(this.this$0);
        this.this$0.trackTitle = this.audioItem.title;
        // Blanking these fields keeps values from an earlier track out of the panel.
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.audioItem.description;
        Podcast30482.refreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
