/*
 * Shows the track-info dialog for an audio item using only its own title and description. Artist,
 * album, year and shoutcast are blanked, which matches the null-info path of Podcast20744$16.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20744$17
  implements Runnable
{
  final Podcast20744 podcast;
  final AudioItem item;

  Podcast20744$17(Podcast20744 paramPodcast20744, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast20744;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Podcast20744.clearTrackInfoState(this.podcast);
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast20744.refreshTrackInfoViews(this.podcast);
    // The flag is set before notifying, so anything reacting to the change sees the info as shown.
    this.podcast.showingTrackInfo = true;
    Podcast20744.notifyTrackInfoChanged(this.podcast);
    this.podcast.showDialog(2);
  }
}
