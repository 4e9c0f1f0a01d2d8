package com.mivorio.dev430593.app578365;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that read a track's info in the background. A screen keeps the running one in
 * a single field and cancels it when the info dialog goes; a cancelled task calls no listener.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads the tags of the retriever's data source; a missing tag is "".
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // Description is not read here and stays "".
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for a tag the file lacks.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /**
     * Frees the retriever's native resources; a failure to free them is ignored.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // release declares IOException, so it is handled here rather than by every caller.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
