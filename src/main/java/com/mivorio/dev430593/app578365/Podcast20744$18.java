/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * could not be obtained.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast20744$18
  implements Runnable
{
  final Podcast20744 podcast;

  Podcast20744$18(Podcast20744 paramPodcast20744)
  {
    this.podcast = paramPodcast20744;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
