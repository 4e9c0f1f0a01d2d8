/*
 * Loads one cache file into AudioCacheService's registry on the IntentService worker thread and
 * reports the outcome as a local broadcast whose action is the prefix followed by the result name.
 */
package com.mivorio.dev430593.app578365;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads a cache file and stores its map with AudioCacheService.putCache under the file's name,
 * then reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the name and the merge flag.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app578365.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev430593.app578365.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.mivorio.dev430593.app578365.AudioCacheLoader.broadcast.";

    /**
     * Set by onDestroy; a load that finishes after that is reported CANCELLED and its map is
     * dropped instead of registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        // A missing name or file skips loading, but the broadcast still goes out, with a null name
        // in the first case.
        if (filename == null || !getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.load(this, filename);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCache(filename, map);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Covers a short read and an unparsable parcel alike, since AudioCacheMap.load
                // turns both into an IOException.
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Echoes the request's merge flag, false when the extra is absent.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
