/*
 * Records one finished download in a named cache map and persists it on the worker thread while in
 * the foreground. The map comes from AudioCacheService's registry when present; otherwise it is
 * read from its file or, with no file, created empty with the default capacity, and is then
 * registered under the name so later lookups share it. The outcome is broadcast with the request's
 * key, path and autoplay extras.
 */
package com.mivorio.dev430593.app578365;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one (SET_DOWNLOADED) and saves
 * that file, then reports SAVED (with the key, path and autoplay extras), CANCELLED or ERROR.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev430593.app578365.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev430593.app578365.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev430593.app578365.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev430593.app578365.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev430593.app578365.extra.AUTOPLAY_INTENT";
    private static final String BROADCAST = "com.mivorio.dev430593.app578365.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 3;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reuses AudioCacheSaver's notification under its own id, 3.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        // Any other action skips the update and is reported as ERROR, with the request's extras
        // still echoed.
        if ("com.mivorio.dev430593.app578365.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.findCache(filename);
                if (map == null) {
                    map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    AudioCacheService.putCache(filename, map);
                }
                // Only the last path segment is stored, e.g. a path ending in /ab12_ep.mp3 gives
                // ab12_ep.mp3, because AudioCacheMap.getFilePath joins the name onto its download
                // folder.
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                // setStatus notifies the map's status listener, so it comes after the file name
                // and pinned flag are set and the listener already sees them.
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // Writes the whole map, not just this record; an IOException from loading or
                // saving leaves the result ERROR.
                map.save(this, filename);
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The autoplay flag and pending intent pass through unchanged, as false and null when
        // absent.
        broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Lets an update still in progress report CANCELLED after its save.
        cancelled = true;
        super.onDestroy();
    }
}
