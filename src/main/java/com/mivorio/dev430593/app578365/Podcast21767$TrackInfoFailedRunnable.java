package com.mivorio.dev430593.app578365;

import android.widget.Toast;

/**
 * Runnable to notify the user that the track information could not be read.
 */
final class Podcast21767$TrackInfoFailedRunnable implements Runnable {
    /**
     * Creates a new runnable.
     */
    Podcast21767$TrackInfoFailedRunnable(final Podcast21767 podcast) {
    	this.podcast = podcast;
    }

    /**
     * Removes the loading dialog id 3, and shows a message to the user 
     * using Toast saying the track info could not be read.
     */
    @Override
    public final void run() {
        // The loading dialog is removed first so it does not stay open behind the message.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    private Podcast21767 podcast;
}
