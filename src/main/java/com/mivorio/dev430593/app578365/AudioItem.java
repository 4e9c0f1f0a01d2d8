package com.mivorio.dev430593.app578365;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. The uri is the cache key: an asset path under the playlist's folder,
 * a local file path, or an http URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entries of the PodcastN_track_types arrays, written there by name.
     */
    public enum TrackType {
        /** A file bundled under the playlist's asset folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** An episode file on a server: streamed or downloaded into the audio cache. */
        REMOTE,
        /** A live stream: streamed only, with a status page beside it. */
        STREAM,
        /** A podcast feed: expanding the playlist replaces it with the feed's episodes. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * This instance is shared and mutable through the public fields, so callers must not change
     * it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    /** The publication date as the feed gives it (RFC 822), or "". */
    public String date = "";
    /** The year of the date, or "". */
    public String year = "";
    /** Duration in seconds; 0 when unknown. */
    public int duration;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared "no item" value.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        // STREAM counts as remote: it plays from its URL and never from the audio cache.
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    public boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Two items are the same episode when they have the same uri.
     */
    public boolean isSameAs(AudioItem other) {
        // Only uris are compared, and a null uri never matches, not even another null.
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * Null-safe isSameAs: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /**
     * The read order must match writeToParcel exactly, because the parcel carries no field names.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        year = in.readString();
        duration = in.readInt();
        // valueOf throws on a null or unknown name, so renaming a TrackType constant breaks
        // reading parcels written with the old name.
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeString(year);
        out.writeInt(duration);
        // type must be non-null, or name() throws.
        out.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
