/*
 * Runs when track info for the item arrives: it removes the progress dialog, drops the pending
 * task and item, copies the item's title and description plus any artist, album and year into the
 * podcast's fields, and opens the track-info dialog.
 */
package com.mivorio.dev430593.app578365;

/**
 * Fills the track-info fields for the item and shows dialog 2 in place of dialog 3.
 */
final class Podcast20408$16
  implements TrackInfoListener
{
  final Podcast20408 podcast;
  final AudioItem item;

  Podcast20408$16(Podcast20408 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(Podcast20408.DIALOG_GETTING_TRACK_INFO);
    this.podcast.trackInfoTask = null;
    this.podcast.pendingTrackItem = null;
    this.podcast.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blank.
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
    // The shoutcast field is always blank and the scroll position resets to 0, so the dialog opens
    // at its top.
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(Podcast20408.DIALOG_TRACK_INFO);
  }
}
