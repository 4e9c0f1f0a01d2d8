/*
 * Shows dialog 2 for the captured audio item with only its title and description filled, leaving
 * artist, album, year and shoutcast empty.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19614$17
    implements Runnable
{
    final Podcast19614 this$0;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        // The same display sequence as the TrackInfo listener uses.
        this$0.prepareTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoDialog();
        this$0.showDialog(2);
    }

    Podcast19614$17(Podcast19614 podcast19614, AudioItem audioitem)
    {
        this$0 = podcast19614;
        audioItem = audioitem;
    }
}
