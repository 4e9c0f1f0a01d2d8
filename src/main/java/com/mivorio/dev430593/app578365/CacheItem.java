package com.mivorio.dev430593.app578365;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The audio cache's record of one episode: its state, whether its file is downloaded and kept,
 * the file's name inside the cache folder and the saved play position.
 */
public class CacheItem implements Parcelable {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED;

        /**
         * The word an episode screen shows for the state.
         */
        public String getLabel(Context context) {
            // The ordinal indexes the label array, so its entries must follow the declaration
            // order of the constants. A new state needs a label at the same position.
            return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String fileName;
    /** Saved play position in milliseconds; -1 when none. */
    public int progress = -1;

    public CacheItem() {
    }

    /**
     * A shared item for uris the cache does not hold; callers must not change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    protected CacheItem(Parcel in) {
        // Fields are read in the order writeToParcel writes them. valueOf throws on a name that
        // matches no constant.
        state = CacheState.valueOf(in.readString());
        pinned = in.readInt() != 0;
        fileName = in.readString();
        progress = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written by name, so state must not be null here, and the reader's valueOf finds the same
        // constant.
        out.writeString(state.name());
        out.writeInt(pinned ? 1 : 0);
        out.writeString(fileName);
        out.writeInt(progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
