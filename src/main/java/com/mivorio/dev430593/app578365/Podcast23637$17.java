/*
 * Runnable that shows dialog 2 for one item with only its title and description. It removes dialog
 * 3, calls two static Podcast23637 helpers, blanks artist, album, year and shoutcast, and calls a
 * third helper. Only then does it mark track info as showing.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23637$17
  implements Runnable
{
  final Podcast23637 this$0;
  final AudioItem val$item;

  Podcast23637$17(Podcast23637 paramPodcast23637, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast23637;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Podcast23637.access$4700(this.this$0);
    Podcast23637.access$4900(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Podcast23637.access$4500(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
