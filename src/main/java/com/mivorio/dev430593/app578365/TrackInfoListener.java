package com.mivorio.dev430593.app578365;

/**
 * Told on the UI thread of the tags an AssetMetadataTask or StreamMetadataTask has read.
 */
public interface TrackInfoListener {
    /**
     * @param info The tags read, or null when the file could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
