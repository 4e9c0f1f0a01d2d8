/*
 * Closes dialog 3 and reports in a toast that track info could not be fetched.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast19614$18
    implements Runnable
{
    final Podcast19614 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast19614$18(Podcast19614 podcast19614)
    {
        this$0 = podcast19614;
    }
}
