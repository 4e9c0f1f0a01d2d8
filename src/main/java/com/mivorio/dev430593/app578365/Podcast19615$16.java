/*
 * Opens the track editor once a TrackInfo result arrives for an AudioItem. It closes dialog 3,
 * releases the track-info task, fills the activity's edit fields from the result and the item,
 * refreshes the fields and views, then shows dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19615$16
  implements TrackInfoListener
{
  final Podcast19615 activity;
  final AudioItem item;

  Podcast19615$16(Podcast19615 podcast, AudioItem audioItem)
  {
    this.activity = podcast;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Podcast19615.releaseTrackInfoTask(this.activity);
    this.activity.editUrl = this.item.url;
    // A null result still opens the editor, with title, artist and album set to empty strings.
    if (trackInfo != null)
    {
      this.activity.editTitle = trackInfo.title;
      this.activity.editArtist = trackInfo.artist;
      this.activity.editAlbum = trackInfo.album;
    }
    else
    {
      this.activity.editTitle = "";
      this.activity.editArtist = "";
      this.activity.editAlbum = "";
    }
    this.activity.editGenre = "";
    this.activity.editDescription = this.item.description;
    Podcast19615.updateEditFields(this.activity);
    // The flag is set before updateTrackViews, so that refresh sees editingTrackInfo as true.
    this.activity.editingTrackInfo = true;
    Podcast19615.updateTrackViews(this.activity);
    this.activity.showDialog(2);
  }
}
