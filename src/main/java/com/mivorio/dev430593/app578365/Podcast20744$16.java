/*
 * Fills the podcast screen's track-info fields when track info arrives, then shows the info
 * dialog. Title and description always come from the audio item; artist, album and year come from
 * the received info, or are blanked when it is null.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20744$16
  implements TrackInfoListener
{
  final Podcast20744 podcast;
  final AudioItem item;

  Podcast20744$16(Podcast20744 paramPodcast20744, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast20744;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.podcast.removeDialog(3);
    Podcast20744.clearTrackInfoState(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.podcast.trackInfoArtist = paramTrackInfo.artist;
      this.podcast.trackInfoAlbum = paramTrackInfo.album;
      this.podcast.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    // The shoutcast field is cleared on both paths, whatever the received info holds.
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    // The views are refreshed only after every field is set. showingTrackInfo is set before the
    // change notification, so listeners see the final state.
    Podcast20744.refreshTrackInfoViews(this.podcast);
    this.podcast.showingTrackInfo = true;
    Podcast20744.notifyTrackInfoChanged(this.podcast);
    this.podcast.showDialog(2);
  }
}
