package com.mivorio.dev430593.app578365;

final class Podcast23637$16
  implements TrackInfoListener
{
  final Podcast23637 this$0;
  final AudioItem val$item;

  Podcast23637$16(Podcast23637 paramPodcast23637, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast23637;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed first, then dialog 2 is shown with the collected fields.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // Without track info, empty strings keep stale values from an earlier track out of the
      // dialog.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfo();
    this.this$0.showDialog(2);
  }
}
