package com.mivorio.dev430593.app578365;

/**
 * Source of the download state of cached episodes, keyed by episode uri.
 */
public interface LoadTask {

    /**
     * The saved play position in milliseconds, or -1 when none is saved.
     */
    int getProgress(String uri);

    /**
     * The episode's cache state; StatusListener is told of each change to it.
     */
    CacheItem.CacheState getStatus(String uri);

    /**
     * Told of every change of an episode's cache state.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
