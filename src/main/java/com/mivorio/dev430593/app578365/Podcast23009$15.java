/*
 * Passes a finished stream lookup for one AudioItem to Podcast23009 through access$2700; on an
 * error it keeps the returned content in lastBadHtml only for codes -3 and -1 and ignores every
 * other code.
 */
package com.mivorio.dev430593.app578365;

final class Podcast23009$15 implements RemoteTrackInfoTask.DownloadListener {
    final Podcast23009 this$0;
    final AudioItem val$item;

    Podcast23009$15(Podcast23009 podcast, AudioItem item) {
        this$0 = podcast;
        val$item = item;
    }

    @Override
    public final void onDownloaded(StreamInfo streamInfo) {
        Podcast23009.access$2700(this$0, val$item, streamInfo);
    }

    @Override
    public final void onError(String content, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            this$0.lastBadHtml = content;
        }
    }
}
