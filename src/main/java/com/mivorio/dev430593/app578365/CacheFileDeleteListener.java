/*
 * Receives FileDeleter's result when a merged cache file is removed; it keeps the service and path
 * but ignores the outcome.
 */
package com.mivorio.dev430593.app578365;

final class CacheFileDeleteListener implements FileDeleter.DeleteListener {
    final AudioCacheService service;
    final String path;

    CacheFileDeleteListener(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleted(boolean success) {
    }
}
