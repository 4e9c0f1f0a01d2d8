package com.mivorio.dev430593.app578365;

/**
 * The values of a live stream's status page: listeners, status (non-zero when online), bitrate
 * and the song now playing.
 */
public class StreamInfo {

    /**
     * One shared instance with public mutable fields; a write to it is seen by every holder of
     * empty().
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle = "";

    /**
     * The shared "nothing known" value; callers compare results with it by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
