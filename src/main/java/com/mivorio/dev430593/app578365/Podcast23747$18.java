/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a toast.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast23747$18 implements Runnable
{
  final Podcast23747 podcast;

  Podcast23747$18(Podcast23747 podcast1)
  {
    podcast = podcast1;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    // Duration 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
