/*
 * Shows dialog 2 for one AudioItem without looked-up track info: dialog 3 is removed, title and
 * URL come from the item, and artist, album, genre and comment are set to empty strings.
 */
package com.mivorio.dev430593.app578365;

final class Podcast21737$17 implements Runnable {
 final Podcast21737 podcast;
 final AudioItem item;
 
 Podcast21737$17(Podcast21737 podcast, AudioItem item) {
  this.podcast = podcast;
  this.item = item;
 }
 
 public final void run() {
  this.podcast.removeDialog(3);
  Podcast21737.access$4700(this.podcast);
  Podcast21737.access$4900(this.podcast);
  this.podcast.infoTitle = this.item.title;
  this.podcast.infoArtist = "";
  this.podcast.infoAlbum = "";
  this.podcast.infoGenre = "";
  this.podcast.infoComment = "";
  this.podcast.infoUrl = this.item.url;
  Podcast21737.access$4500(this.podcast);
  this.podcast.showingTrackInfo = true;
  this.podcast.showDialog(2);
 }
}
