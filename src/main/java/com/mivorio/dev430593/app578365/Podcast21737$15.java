/*
 * Relays one remote lookup for a single AudioItem back to its Podcast21737: stream info is passed
 * with the item to access$2700, and messages of type -3 or -1 are kept in streamErrorMessage while
 * other types are dropped.
 */
package com.mivorio.dev430593.app578365;

final class Podcast21737$15 implements RemoteTrackInfoTask.DownloadListener {
 final Podcast21737 podcast;
 final AudioItem item;
 
 Podcast21737$15(Podcast21737 podcast, AudioItem item) {
  this.podcast = podcast;
  this.item = item;
 }
 
 @Override // com.mivorio.dev430593.app578365.RemoteTrackInfoTask$DownloadListener
 public final void onStreamInfo(StreamInfo result) {
  Podcast21737.access$2700(this.podcast, this.item, result);
 }
 
 @Override // com.mivorio.dev430593.app578365.RemoteTrackInfoTask$DownloadListener
 public final void onMessage(String msg, int type) {
  if (type == -3 || type == -1) {
   this.podcast.streamErrorMessage = msg;
  }
 }
}
