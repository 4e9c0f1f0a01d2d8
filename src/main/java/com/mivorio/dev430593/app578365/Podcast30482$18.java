/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev430593.app578365;

import android.widget.Toast;

final class Podcast30482$18 implements Runnable {
    final Podcast30482 this$0;

    Podcast30482$18(Podcast30482 podcast30482) {
        this.this$0 = podcast30482;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
