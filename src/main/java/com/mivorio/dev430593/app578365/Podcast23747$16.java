/*
 * Track-info callback for one item. It removes dialog 3, fills the podcast's track-info fields,
 * marks the info as showing and opens dialog 2. The title and description always come from the
 * item.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23747$16 implements TrackInfoListener
{
  final Podcast23747 podcast;
  final AudioItem item;

  Podcast23747$16(Podcast23747 podcast1, AudioItem audioitem)
  {
    podcast = podcast1;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    podcast.removeDialog(3);
    Podcast23747.access$4700(podcast);
    podcast.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings rather than null.
    if (trackinfo != null)
    {
      podcast.trackInfoArtist = trackinfo.artist;
      podcast.trackInfoAlbum = trackinfo.album;
      podcast.trackInfoYear = trackinfo.year;
    }
    else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    Podcast23747.access$4500(podcast);
    podcast.showingTrackInfo = true;
    Podcast23747.access$4900(podcast);
    podcast.showDialog(2);
  }
}
