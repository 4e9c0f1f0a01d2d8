/*
 * Opens the track-info dialog for the item without fetched data: after removing the progress
 * dialog and dropping the pending task and item, it fills only the title and description and
 * blanks artist, album, year and shoutcast.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20408$17
  implements Runnable
{
  final Podcast20408 podcast;
  final AudioItem item;

  Podcast20408$17(Podcast20408 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(Podcast20408.DIALOG_GETTING_TRACK_INFO);
    this.podcast.trackInfoTask = null;
    this.podcast.pendingTrackItem = null;
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(Podcast20408.DIALOG_TRACK_INFO);
  }
}
