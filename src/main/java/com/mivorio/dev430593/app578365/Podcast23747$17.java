/*
 * Runnable that opens the same track-info dialog 2 with only the item's title and description,
 * leaving every other field empty. Unlike the listener in Podcast23747$16, it calls access$4900
 * before filling the fields.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23747$17 implements Runnable
{
  final Podcast23747 podcast;
  final AudioItem item;

  Podcast23747$17(Podcast23747 podcast1, AudioItem audioitem)
  {
    podcast = podcast1;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    Podcast23747.access$4700(podcast);
    Podcast23747.access$4900(podcast);
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    Podcast23747.access$4500(podcast);
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
