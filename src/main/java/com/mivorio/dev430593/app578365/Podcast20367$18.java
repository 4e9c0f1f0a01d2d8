/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info message as a Toast with
 * duration 1, which is Toast.LENGTH_LONG.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast20367$18 implements Runnable
{
    Podcast20367$18( Podcast20367 podcast )
    {
        owner = podcast;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        Toast.makeText( owner, R.string.unable_to_get_track_info, 1 ).show();
        return;
    }

    final Podcast20367 owner;
}
