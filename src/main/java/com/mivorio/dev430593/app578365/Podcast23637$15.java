/*
 * Passes a remote stream-info result for one audio item to showTrackInfo. On error code -3 or -1
 * it keeps the returned html in lastInfoHtml, and other error codes are ignored.
 */
package com.mivorio.dev430593.app578365;

final class RemoteInfoListener
  implements RemoteTrackInfoTask.DownloadListener
{
  final Podcast23637 podcast;
  final AudioItem item;

  RemoteInfoListener(Podcast23637 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.podcast.showTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
    {
      this.podcast.lastInfoHtml = html;
    }
  }
}
