/*
 * Fills the owning screen's track-info fields from a TrackInfo result and the captured audio item,
 * then shows dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19614$16
    implements TrackInfoListener
{
    final Podcast19614 this$0;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = audioItem.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoAlbum = "";
            this$0.trackInfoArtist = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        // All fields are set before the view is prepared and refreshed, so both use this item's
        // values.
        this$0.prepareTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoDialog();
        this$0.showDialog(2);
    }

    Podcast19614$16(Podcast19614 podcast19614, AudioItem audioitem)
    {
        this$0 = podcast19614;
        audioItem = audioitem;
    }
}
