/*
 * Removes the progress dialog and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast20408$18
  implements Runnable
{
  final Podcast20408 podcast;

  Podcast20408$18(Podcast20408 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(Podcast20408.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
