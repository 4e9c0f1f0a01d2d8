/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast19615$18
  implements Runnable
{
  final Podcast19615 activity;

  Podcast19615$18(Podcast19615 podcast)
  {
    this.activity = podcast;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
