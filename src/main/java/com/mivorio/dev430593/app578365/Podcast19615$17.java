/*
 * Opens the track editor for an AudioItem without any fetched track info. It closes dialog 3,
 * releases the task, and fills the edit fields from the item's url and description and empty
 * strings before showing dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19615$17
  implements Runnable
{
  final Podcast19615 activity;
  final AudioItem item;

  Podcast19615$17(Podcast19615 podcast, AudioItem audioItem)
  {
    this.activity = podcast;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Podcast19615.releaseTrackInfoTask(this.activity);
    // This refresh runs before editingTrackInfo is set to true.
    Podcast19615.updateTrackViews(this.activity);
    this.activity.editUrl = this.item.url;
    this.activity.editTitle = "";
    this.activity.editArtist = "";
    this.activity.editAlbum = "";
    this.activity.editGenre = "";
    this.activity.editDescription = this.item.description;
    Podcast19615.updateEditFields(this.activity);
    this.activity.editingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
