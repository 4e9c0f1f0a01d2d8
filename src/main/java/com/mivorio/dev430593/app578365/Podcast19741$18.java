/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final
class Podcast19741$18  implements Runnable {
    final Podcast19741 owner;

    Podcast19741$18(Podcast19741 podcast) {
        this.owner = podcast;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
