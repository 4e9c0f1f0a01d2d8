/*
 * Receives the outcome of a RemoteTrackInfoTask download for one AudioItem of a Podcast19619. A
 * result is passed with that item to Podcast19619.access$2700; an error message is kept in
 * lastBadHtml only for error codes -3 and -1, and every other code is ignored.
 */
package com.mivorio.dev430593.app578365;

final class Podcast19619$15 implements com.mivorio.dev430593.app578365.RemoteTrackInfoTask.DownloadListener {
    final AudioItem val$item;
    final Podcast19619 this$0;

    Podcast19619$15(Podcast19619 podcast19619, AudioItem audioitem) {
        this$0 = podcast19619;
        val$item = audioitem;
    }

    @Override
    public final void onDownloadResult(StreamInfo streamInfo) {
        Podcast19619.access$2700(this$0, val$item, streamInfo);
    }

    @Override
    public final void onDownloadError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = message;
        }
    }
}
