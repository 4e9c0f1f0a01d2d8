/*
 * doInBackground opens the first parameter with a MediaMetadataRetriever, reads its tags through
 * the base class's readTags and releases the retriever in every case. onPostExecute passes the
 * result, null on failure, to the listener.
 */
package com.mivorio.dev430593.app578365;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file given by URL or path.
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public StreamMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map suits URLs; a source that cannot be opened surfaces as a
            // RuntimeException.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
