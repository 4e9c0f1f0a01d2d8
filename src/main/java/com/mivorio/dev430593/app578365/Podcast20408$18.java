package com.mivorio.dev430593.app578365;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Podcast20408$18
  implements Runnable
{
  final Podcast20408 this$0;

  Podcast20408$18(Podcast20408 podcast20408)
  {
    this.this$0 = podcast20408;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
