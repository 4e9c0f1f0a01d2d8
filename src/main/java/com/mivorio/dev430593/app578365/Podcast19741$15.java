/*
 * Download callback for one audio item: a result goes with the owner and item to
 * Podcast19741.showTrackInfo, and an error keeps its HTML on the owner.
 */
package com.mivorio.dev430593.app578365;

final
class Podcast19741$15  implements RemoteTrackInfoTask.DownloadListener {
    final Podcast19741 owner;
    final AudioItem item;

    Podcast19741$15(Podcast19741 podcast, AudioItem audioItem) {
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        Podcast19741.showTrackInfo(this.owner, this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the HTML; other codes leave lastBadHtml unchanged.
        if ((code == -3) || (code == -1))
            owner.lastBadHtml = html;
    }
}
