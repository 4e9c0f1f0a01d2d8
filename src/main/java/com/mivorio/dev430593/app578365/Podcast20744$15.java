/*
 * Download callback tied to one podcast screen and audio item. A finished download shows that
 * item's track info from the received stream info, and an error message is kept only for codes -1
 * and -3.
 */
package com.mivorio.dev430593.app578365;

final class Podcast20744$15
  implements RemoteTrackInfoTask.DownloadListener
{
  final Podcast20744 podcast;
  final AudioItem item;

  Podcast20744$15(Podcast20744 paramPodcast20744, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast20744;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloadComplete(StreamInfo paramStreamInfo)
  {
    Podcast20744.showTrackInfo(this.podcast, this.item, paramStreamInfo);
  }

  @Override
  public final void onDownloadError(String paramString, int paramInt)
  {
    if ((paramInt == -1) || (paramInt == -3))
      this.podcast.lastErrorHtml = paramString;
  }
}
