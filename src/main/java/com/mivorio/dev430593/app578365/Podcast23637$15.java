package com.mivorio.dev430593.app578365;

final class RemoteInfoListener
  implements RemoteTrackInfoTask.DownloadListener
{
  final Podcast23637 this$0;
  final AudioItem val$item;

  RemoteInfoListener(Podcast23637 paramPodcast23637, AudioItem paramAudioItem)
  {
    this.this$0 = paramPodcast23637;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo)
  {
    this.this$0.showTrackInfo(this.val$item, paramStreamInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only the info text for result codes -3 and -1 is kept; other codes leave lastInfoHtml
    // unchanged.
    if ((paramInt == -3) || (paramInt == -1))
    {
      this.this$0.lastInfoHtml = paramString;
    }
  }
}
