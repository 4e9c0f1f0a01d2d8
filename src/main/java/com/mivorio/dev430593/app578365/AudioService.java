package com.mivorio.dev430593.app578365;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the episodes of a playlist.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Told by a playlist manager of a playlist it loaded fresh from its file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * Told by a playlist manager of the playlist it has expanded (the one before expansion).
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new WeakBinder<>(this);
    }
}
