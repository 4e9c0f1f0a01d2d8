/*
 * Copies fetched track info into the podcast's track fields, together with the audio item's title
 * and description, and then shows the info dialog. Before that it removes dialog 3 and clears the
 * pending load task and item. After filling the fields it resets the scroll position and refreshes
 * the menu.
 */
package com.mivorio.dev430593.app578365;

final class MetadataCallback
  implements TrackInfoListener
{
  final Podcast19872 podcast;
  final AudioItem audioItem;

  MetadataCallback(Podcast19872 podcast, AudioItem audioItem)
  {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.currentLoadTask = null;
    this.podcast.pendingItem = null;
    this.podcast.trackTitle = this.audioItem.title;
    // A null trackInfo sets artist, album and year to empty strings, so values from an earlier
    // track never carry over.
    if (trackInfo != null)
    {
      this.podcast.trackArtist = trackInfo.artist;
      this.podcast.trackAlbum = trackInfo.album;
      this.podcast.trackYear = trackInfo.year;
    }
    else
    {
      this.podcast.trackArtist = "";
      this.podcast.trackAlbum = "";
      this.podcast.trackYear = "";
    }
    this.podcast.trackShoutcast = "";
    this.podcast.trackDescription = this.audioItem.description;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.supportInvalidateOptionsMenu();
    this.podcast.showDialog(2);
  }
}
