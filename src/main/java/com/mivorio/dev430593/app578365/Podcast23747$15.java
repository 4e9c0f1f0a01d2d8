/*
 * Download listener tied to one Podcast23747 and one AudioItem. Error codes -1 and -3 store the
 * message in the podcast's lastBadHtml, and other codes are ignored. A result is passed on with
 * the item to Podcast23747.access$2700.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23747$15 implements RemoteTrackInfoTask.DownloadListener
{
  final Podcast23747 podcast;
  final AudioItem item;

  Podcast23747$15(Podcast23747 podcast1, AudioItem audioitem)
  {
    podcast = podcast1;
    item = audioitem;
  }

  @Override
  public final void onError(String s, int i)
  {
    if (i == -1 || i == -3)
      podcast.lastBadHtml = s;
  }

  @Override
  public final void onResult(StreamInfo streaminfo)
  {
    Podcast23747.access$2700(podcast, item, streaminfo);
  }
}
