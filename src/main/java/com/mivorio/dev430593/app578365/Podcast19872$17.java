/*
 * Shows track info for an audio item without fetched metadata. It removes dialog 3, hides progress
 * and refreshes the menu, then sets only the title and description, blanks the other fields, loads
 * the track image and shows dialog 2.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19872$17
  implements Runnable
{
  final Podcast19872 podcast;
  final AudioItem audioItem;

  Podcast19872$17(Podcast19872 podcast, AudioItem audioItem)
  {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.hideProgressIndicator();
    this.podcast.refreshOptionsMenu();
    this.podcast.trackTitle = this.audioItem.title;
    this.podcast.trackArtist = "";
    this.podcast.trackAlbum = "";
    this.podcast.trackYear = "";
    this.podcast.trackShoutcast = "";
    this.podcast.trackDescription = this.audioItem.description;
    this.podcast.loadTrackImage();
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
