/*
 * Handles a remote track info download. Stream info is passed with the audio item to
 * showTrackInfo. On error code -1 or -3 the returned HTML is kept in lastBadHtml, and all other
 * codes are ignored.
 */
package com.mivorio.dev430593.app578365;

final class StreamMetadataCallback
  implements RemoteTrackInfoTask.DownloadListener
{
  final Podcast19872 podcast;
  final AudioItem audioItem;

  StreamMetadataCallback(Podcast19872 podcast, AudioItem audioItem)
  {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.podcast.showTrackInfo(this.audioItem, streamInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.podcast.lastBadHtml = html;
  }
}
