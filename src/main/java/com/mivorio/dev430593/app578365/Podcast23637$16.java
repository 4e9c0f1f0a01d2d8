/*
 * Fills the podcast screen's track-info fields for one item once track info arrives, after
 * removing dialog 3, and then shows dialog 2. Title and description come from the item. Artist,
 * album and year come from trackInfo, or become empty strings when it is null, and the shoutcast
 * field is always cleared before the views are updated.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23637$16
  implements TrackInfoListener
{
  final Podcast23637 podcast;
  final AudioItem item;

  Podcast23637$16(Podcast23637 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.clearTrackInfo();
    this.podcast.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.podcast.trackInfoArtist = trackInfo.artist;
      this.podcast.trackInfoAlbum = trackInfo.album;
      this.podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.updateTrackInfoViews();
    this.podcast.showingTrackInfo = true;
    this.podcast.prepareTrackInfo();
    this.podcast.showDialog(2);
  }
}
