package com.mivorio.dev430593.app578365;

/**
 * Tags read from an episode's audio file; a tag the file lacks is "".
 */
public class TrackInfo {
    /**
     * Every field starts as "" so readers need no null check.
     */
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    public String description = "";
}
