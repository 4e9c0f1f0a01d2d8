package com.mivorio.dev430593.app578365;

/**
 * Listener for a remote track-info download for val$currentItem.
 */
final class Podcast20408$15 implements RemoteTrackInfoTask.DownloadListener {
    final Podcast20408 this$0;
    final AudioItem val$currentItem;
    
    Podcast20408$15(Podcast20408 podcast20408, AudioItem audioitem)
    {
        this$0 = podcast20408;
        val$currentItem = audioitem;
    }

            @Override
            public final void onError(String s, int i)
            {
                // Only codes -3 and -1 keep the returned text in lastBadHtml; any other code is
                // ignored.
                switch(i)
                {
                default:
                    break;

                case -3:
					this$0.lastBadHtml = s;
					break;
                case -1: 
					this$0.lastBadHtml = s;
					break;
                }
            }

            @Override
            public final void onStreamInfo(StreamInfo downloadresult)
            {
                this$0.showTrackInfo(val$currentItem, downloadresult);
            }
}
