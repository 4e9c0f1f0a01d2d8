package com.mivorio.dev430593.app578365;

/**
 * Fallback that shows dialog 2 with only the item's title and description; the other fields are
 * left empty.
 */
final class Podcast20408$17
  implements Runnable
{
  final Podcast20408 this$0;
  final AudioItem val$currentItem;

  Podcast20408$17(Podcast20408 podcast20408, AudioItem audioItem)
  {
    this.this$0 = podcast20408;
    this.val$currentItem = audioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoTitle = this.val$currentItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$currentItem.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
