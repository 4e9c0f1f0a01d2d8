/*
 * Saves a registered cache map to its file on the IntentService worker thread while running in the
 * foreground, then broadcasts the outcome under an action built from the prefix and the result
 * name.
 */
package com.mivorio.dev430593.app578365;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.findCache gives for a cache file's name to that file, then
 * reports SAVED, CANCELLED or ERROR with the name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app578365.extra.FILENAME";
    private static final String BROADCAST = "com.mivorio.dev430593.app578365.AudioCacheSaver.broadcast.";
    /**
     * Differs from AudioService's 1 and AudioCacheUpdater's 3, so each foreground notification
     * keeps its own slot.
     */
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of a cache worker, on AudioCacheService's channel.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground at creation, before any intent is handled, meets the rule that a
        // service started as a foreground service must call startForeground soon after it starts;
        // the notification then stays for every queued save.
        startForeground(NOTIFICATION_ID, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no map registered under the name, nothing is written and the result stays ERROR; an
        // IOException while saving also leaves ERROR.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                // CANCELLED still means the file was written; the flag only records that the
                // service was destroyed during the save.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Lets a save still in progress report CANCELLED.
        cancelled = true;
        super.onDestroy();
    }
}
