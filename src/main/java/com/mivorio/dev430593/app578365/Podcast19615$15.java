/*
 * Forwards a downloaded StreamInfo, together with the captured activity and AudioItem, to
 * Podcast19615.onStreamInfoDownloaded, and copies some status messages into the activity's
 * lastDownloadError.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19615$15
  implements RemoteTrackInfoTask.DownloadListener
{
  final Podcast19615 activity;
  final AudioItem item;

  Podcast19615$15(Podcast19615 podcast, AudioItem audioItem)
  {
    this.activity = podcast;
    this.item = audioItem;
  }

  @Override
  public final void onDownloaded(StreamInfo streamInfo)
  {
    Podcast19615.onStreamInfoDownloaded(this.activity, this.item, streamInfo);
  }

  /**
   * Any other code leaves lastDownloadError as it was, so the field holds the last matching
   * message.
   */
  @Override
  public final void onStatus(String message, int code)
  {
    // Remember the message only for these two codes
    if ((code == -3) || (code == -1))
      this.activity.lastDownloadError = message;
  }
}
