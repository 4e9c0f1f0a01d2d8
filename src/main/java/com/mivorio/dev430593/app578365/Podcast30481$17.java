/*
 * Used when no track info is available: it fills the activity's track-info fields from the audio
 * item's title and description, leaves all other fields empty, then shares them and shows dialog
 * 2. Unlike the TrackInfoListener path, it closes the audio service before filling the fields.
 */
package com.mivorio.dev430593.app578365;

final class Podcast30481$17 implements Runnable {
    final Podcast30481 podcast;
    final AudioItem audioItem;

    Podcast30481$17(Podcast30481 mainActivity, AudioItem audioItem) {
        this.podcast = mainActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.initShareIntent();
        podcast.closeAudioService();
        podcast.trackInfoTitle = audioItem.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        podcast.shareTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
