/*
 * Download listener bound to one Podcast30482 instance and one audio item. Stream info is passed
 * to showTrackInfo for that item, and errors with exit code -3 or -1 are stored as the activity's
 * last error message; other codes are ignored.
 */
package com.mivorio.dev430593.app578365;

final class Podcast30482$15 implements RemoteTrackInfoTask.DownloadListener {
    final AudioItem audioItem;
    final Podcast30482 this$0;

    Podcast30482$15(Podcast30482 podcast30482, AudioItem audioItem) {
        this.this$0 = podcast30482;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        Podcast30482.showTrackInfo(this.this$0, this.audioItem, result);
    }

    @Override
    public final void onError(String error, int exitCode) {
        if (exitCode == -3 || exitCode == -1) {
            this.this$0.lastErrorMessage = error;
        }
    }
}
