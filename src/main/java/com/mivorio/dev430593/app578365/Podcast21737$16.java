/*
 * Fills the podcast's info fields for one AudioItem when its track info arrives and then shows
 * dialog 2. Title and URL come from the item; artist, album and genre come from trackInfo, or
 * become empty strings when it is null, and the comment is always cleared.
 */
package com.mivorio.dev430593.app578365;

final class Podcast21737$16 implements TrackInfoListener {
 final Podcast21737 podcast;
 final AudioItem item;
 
 Podcast21737$16(Podcast21737 podcast, AudioItem item) {
  this.podcast = podcast;
  this.item = item;
 }
 
 @Override // com.mivorio.dev430593.app578365.TrackInfoListener
 public final void onTrackInfo(TrackInfo trackInfo) {
  this.podcast.removeDialog(3);
  Podcast21737.access$4700(this.podcast);
  this.podcast.infoTitle = this.item.title;
  if (trackInfo != null) {
   this.podcast.infoArtist = trackInfo.artist;
   this.podcast.infoAlbum = trackInfo.album;
   this.podcast.infoGenre = trackInfo.genre;
  } else {
   this.podcast.infoArtist = "";
   this.podcast.infoAlbum = "";
   this.podcast.infoGenre = "";
  }
  this.podcast.infoComment = "";
  this.podcast.infoUrl = this.item.url;
  Podcast21737.access$4500(this.podcast);
  this.podcast.showingTrackInfo = true;
  // Runs after showingTrackInfo is set, whereas the Runnable variant calls access$4900 before
  // filling any field.
  Podcast21737.access$4900(this.podcast);
  this.podcast.showDialog(2);
 }
}
