/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a long toast
 * (duration 1).
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast23637$18
  implements Runnable
{
  final Podcast23637 this$0;

  Podcast23637$18(Podcast23637 paramPodcast23637)
  {
    this.this$0 = paramPodcast23637;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
