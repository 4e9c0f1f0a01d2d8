/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * podcast as the context.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast21737$18 implements Runnable {
 final Podcast21737 podcast;
 
 Podcast21737$18(Podcast21737 podcast) {
  this.podcast = podcast;
 }
 
 public final void run() {
  this.podcast.removeDialog(3);
  Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
