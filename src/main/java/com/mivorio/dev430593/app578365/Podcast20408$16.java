package com.mivorio.dev430593.app578365;

/**
 * Fills the track-info fields for val$currentItem and shows dialog 2 in place of dialog 3.
 */
final class Podcast20408$16
  implements TrackInfoListener
{
  final Podcast20408 this$0;
  final AudioItem val$currentItem;

  Podcast20408$16(Podcast20408 podcast20408, AudioItem audioItem)
  {
    this.this$0 = podcast20408;
    this.val$currentItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoTitle = this.val$currentItem.title;
    // A null trackInfo blanks the artist, album and year instead of keeping values from the
    // previous track.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$currentItem.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
