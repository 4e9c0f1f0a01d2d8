/*
 * Handles track info for one audio item: it removes dialog 3, resets the share intent, fills the
 * activity's track-info fields, then shares them and shows dialog 2. Title and description always
 * come from the audio item. Artist, album and year come from the TrackInfo, or become empty
 * strings when it is null, and the shoutcast field is always cleared.
 */
package com.mivorio.dev430593.app578365;

final class Podcast30481$16 implements TrackInfoListener {
    final Podcast30481 podcast;
    final AudioItem audioItem;

    Podcast30481$16(Podcast30481 mainActivity, AudioItem audioItem) {
        this.podcast = mainActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.initShareIntent();
        podcast.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        podcast.trackInfoShoutcast = "";

        podcast.trackInfoDescription = audioItem.description;
        podcast.shareTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.closeAudioService();
        podcast.showDialog(2);
    }
}
