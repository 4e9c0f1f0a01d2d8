package com.mivorio.dev430593.app578365;

import android.os.Environment;

/**
 * When the audio cache may be used and episodes downloaded: while the external storage is mounted.
 * No setting limits downloads.
 */
final class NetworkPolicy {

    /**
     * Whether cached files can be used; when not, downloaded items count as missing.
     */
    static boolean isCacheAvailable() {
        return isExternalStorageAvailable();
    }

    /**
     * Whether queued items may start downloading.
     */
    static boolean isDownloadAllowed() {
        return true;
    }

    static boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether the cache service may download or delete files.
     */
    static boolean isAvailable() {
        return isExternalStorageAvailable();
    }
}
